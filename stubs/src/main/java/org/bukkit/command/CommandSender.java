/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.command;

public interface CommandSender extends org.bukkit.permissions.Permissible, net.kyori.adventure.audience.Audience {
    void sendMessage(String message);
    String getName();
}
