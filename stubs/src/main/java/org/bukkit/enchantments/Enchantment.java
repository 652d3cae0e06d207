// Stand-in for the Bukkit API: the enchantments the plug-in applies, under their legacy names.
package org.bukkit.enchantments;

public enum Enchantment {
    DAMAGE_ALL, DIG_SPEED, DURABILITY, LOOT_BONUS_BLOCKS, LUCK, LURE, MENDING, PROTECTION_ENVIRONMENTAL,
    PROTECTION_EXPLOSIONS, PROTECTION_FIRE
}
