// Stand-in for the Bukkit API: a section of a configuration; paths are relative and dotted ("a.b.c").
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public interface ConfigurationSection {
    /** The keys in insertion (file) order; with deep, the dotted paths of everything below. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    /** Sets the value, creating sections on the way; null removes the entry. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path);

    long getLong(String path);

    double getDouble(String path);

    /** The list's entries as strings; empty when there is no list. */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    ItemStack getItemStack(String path);

    /** The location, its world looked up by name when read back from a file; null when that world is not loaded. */
    Location getLocation(String path);
}
