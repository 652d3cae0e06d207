// Stand-in for the Bukkit API: an inventory that keeps copies of what is put in and hands out its own stacks.
package org.bukkit.standin;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final ItemStack[] slots;
    private final String title;

    public StandInInventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        if (item != null && item.getAmount() <= 0) {
            slots[slot] = null;
            return null;
        }
        return item;
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item.getType() == Material.AIR) {
                continue;
            }
            int remaining = item.getAmount();
            // Each stack here holds at most the item's own maximum stack size; CraftBukkit's
            // addItem also caps it at the inventory's getMaxStackSize, taking the smaller of the
            // two.
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack existing = getItem(slot);
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < max) {
                    int add = Math.min(max - existing.getAmount(), remaining);
                    existing.setAmount(existing.getAmount() + add);
                    remaining -= add;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    int add = Math.min(max, remaining);
                    ItemStack stack = item.clone();
                    stack.setAmount(add);
                    slots[slot] = stack;
                    remaining -= add;
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(i, leftover);
            }
        }
        return leftovers;
    }
}
