// Stand-in for the Bukkit API: a container of numbered item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** The stack in the slot, or null when the slot is empty. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    void clear();

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
