// Stand-in for the Bukkit API: a player's 36-slot inventory whose slot 0 is the main hand.
package org.bukkit.standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public StandInPlayerInventory() {
        super(36, "Inventory");
    }

    @Override
    public ItemStack getItemInMainHand() {
        // Always slot 0, where Bukkit uses the held hotbar slot.
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
