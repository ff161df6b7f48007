/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);
    Team registerNewTeam(String name);
    Set<Team> getTeams();
}
