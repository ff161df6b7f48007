/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getTeam(String name);
    Team registerNewTeam(String name);
}
