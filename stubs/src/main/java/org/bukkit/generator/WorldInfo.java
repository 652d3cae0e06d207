// Stand-in for the Bukkit API: what a generator may know about its world.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
