// Stand-in for the Bukkit API: a scoreboard team, with the name prefix and colour of its entries.
package org.bukkit.scoreboard;

import java.util.Set;
import org.bukkit.ChatColor;

public interface Team {
    Set<String> getEntries();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    void setPrefix(String prefix);

    void setColor(ChatColor color);
}
