// Stand-in for the Bukkit API: a player's own inventory with its main-hand slot.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** Never null: an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
