// Stand-in for the Bukkit API: objectives with their scores, and teams.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName);

    /** The objective shown in the slot, or null. */
    Objective getObjective(DisplaySlot slot);

    /** Every entry that has a score in some objective. */
    Set<String> getEntries();

    /** Removes the entry's scores from every objective. */
    void resetScores(String entry);

    /** The team of that name, or null. */
    Team getTeam(String name);

    Team registerNewTeam(String name);
}
