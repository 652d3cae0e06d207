// Stand-in for the Bukkit API: the enchantments the plug-in applies, under their legacy names.
package org.bukkit.enchantments;

public enum Enchantment {
    DAMAGE_ALL(5), DIG_SPEED(5), DURABILITY(3), LOOT_BONUS_BLOCKS(3), LUCK(3), LURE(3), MENDING(1),
    PROTECTION_ENVIRONMENTAL(4), PROTECTION_EXPLOSIONS(4), PROTECTION_FIRE(4);

    private final int maxLevel;

    Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
