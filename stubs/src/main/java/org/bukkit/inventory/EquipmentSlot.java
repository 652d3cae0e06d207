// Stand-in for the Bukkit API: the hand an interaction was made with.
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Bukkit also has armour slots.
     */
    HAND, OFF_HAND
}
