// Stand-in for the Bukkit API: what makes an objective's scores change (DUMMY: only the plug-in).
package org.bukkit.scoreboard;

public enum Criteria {
    DUMMY
}
