/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
