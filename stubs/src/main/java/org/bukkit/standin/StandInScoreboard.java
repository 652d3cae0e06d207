// Stand-in for the Bukkit API: a scoreboard with objectives, display slots and teams, which can list its sidebar.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class StandInScoreboard implements Scoreboard {
    private final Map<String, StandInObjective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, StandInObjective> slots = new EnumMap<>(DisplaySlot.class);
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    /** The sidebar's title, then its entries by score, highest first; empty when nothing is in the sidebar. */
    public List<String> sidebarLines() {
        List<String> lines = new ArrayList<>();
        StandInObjective sidebar = slots.get(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            lines.add(sidebar.displayName);
            sidebar.scores.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                            .thenComparing(Map.Entry.comparingByKey()))
                    .forEach(e -> lines.add(e.getKey()));
        }
        return lines;
    }

    /** The team that holds the entry: its name, prefix and colour; null when no team holds it. */
    public String teamLine(String entry) {
        for (Map.Entry<String, StandInTeam> team : teams.entrySet()) {
            StandInTeam t = team.getValue();
            if (t.entries.contains(entry)) {
                return team.getKey() + ": prefix \"" + t.prefix + "\", colour " + (t.color == null ? "none" : t.color.name());
            }
        }
        return null;
    }

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("this scoreboard has an objective " + name + " already");
        }
        // The criteria argument is dropped here, while Bukkit keeps it to drive scores; with
        // DUMMY, the only value, scores change only by the plug-in either way.
        StandInObjective objective = new StandInObjective(displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public Objective getObjective(DisplaySlot slot) {
        return slots.get(slot);
    }

    @Override
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        objectives.values().forEach(o -> entries.addAll(o.scores.keySet()));
        return entries;
    }

    @Override
    public void resetScores(String entry) {
        objectives.values().forEach(o -> o.scores.remove(entry));
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("this scoreboard has a team " + name + " already");
        }
        StandInTeam team = new StandInTeam();
        teams.put(name, team);
        return team;
    }

    private final class StandInObjective implements Objective {
        private final String displayName;
        private final Map<String, Integer> scores = new LinkedHashMap<>();

        StandInObjective(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            slots.values().remove(this);
            if (slot != null) {
                slots.put(slot, this);
            }
        }

        @Override
        public Score getScore(String entry) {
            return score -> scores.put(entry, score);
        }
    }

    private final class StandInTeam implements Team {
        private final Set<String> entries = new LinkedHashSet<>();
        private String prefix = "";
        private ChatColor color;

        @Override
        public Set<String> getEntries() {
            return new LinkedHashSet<>(entries);
        }

        @Override
        public void addEntry(String entry) {
            teams.values().forEach(t -> t.entries.remove(entry));
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }

        @Override
        public void setPrefix(String prefix) {
            // Bukkit rejects a null prefix with IllegalArgumentException; this stub stores it, and
            // teamLine then prints null.
            this.prefix = prefix;
        }

        @Override
        public void setColor(ChatColor color) {
            this.color = color;
        }
    }
}
