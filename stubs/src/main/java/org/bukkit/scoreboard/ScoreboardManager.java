// Stand-in for the Bukkit API: hands out new scoreboards.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getNewScoreboard();
}
