/* Part of the stand-in server: the main scoreboard with its teams. */
package org.bukkit.craftbukkit;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class CraftScoreboard implements Scoreboard, ScoreboardManager {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Scoreboard getMainScoreboard() { return this; }
    public Team getTeam(String name) { return teams.get(name); }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new CraftTeam(name);
        teams.put(name, team);
        return team;
    }

    private static final class CraftTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);

        CraftTeam(String name) { this.name = name; }

        /**
         * An entry may sit in several teams here; on the host, adding an entry to a team takes it
         * out of its previous team.
         */
        public void addEntry(String entry) { entries.add(entry); }
        public boolean removeEntry(String entry) { return entries.remove(entry); }
        public boolean hasEntry(String entry) { return entries.contains(entry); }
        public void setOption(Option option, OptionStatus status) { options.put(option, status); }
    }
}
