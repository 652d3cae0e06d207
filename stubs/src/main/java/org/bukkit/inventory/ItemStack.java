// Stand-in for the Bukkit API: a stack of items with its meta, which is only ever handed out as a copy.
package org.bukkit.inventory;

import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.standin.StandInItemMeta;

/**
 * Unlike Bukkit's ItemStack, this one does not override equals or hashCode, so two stacks are
 * equal only when they are the same object.
 */
public class ItemStack {
    private final Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return !metaMap().isEmpty();
    }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta != null ? meta.copyFor(type) : StandInItemMeta.forType(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type == Material.AIR) {
            return false;
        }
        meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).copyFor(type);
        return true;
    }

    /** Same type and equal meta; the amount does not count. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && metaMap().equals(other.metaMap());
    }

    private Map<String, Object> metaMap() {
        return meta == null ? Map.of() : meta.toMap();
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.copyFor(type);
        return copy;
    }
}
