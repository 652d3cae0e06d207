// Stand-in for the Bukkit API: the player statistics the plug-in reads.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE
}
