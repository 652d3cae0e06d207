// Stand-in for the Bukkit API: a named set of scores that can be shown in a display slot.
package org.bukkit.scoreboard;

public interface Objective {
    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);
}
