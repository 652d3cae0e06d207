// Stand-in for the Bukkit API: the state of a block, as carried by an item.
package org.bukkit.block;

public interface BlockState {
}
