/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
