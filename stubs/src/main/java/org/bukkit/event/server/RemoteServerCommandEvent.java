/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;

public class RemoteServerCommandEvent extends org.bukkit.event.server.ServerCommandEvent {
    public RemoteServerCommandEvent(CommandSender sender, String command) {
        super(sender, command);
    }
}
