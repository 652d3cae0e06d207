// Stand-in for the Bukkit API: hands out new, empty scoreboards.
package org.bukkit.standin;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class StandInScoreboardManager implements ScoreboardManager {
    @Override
    public Scoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}
