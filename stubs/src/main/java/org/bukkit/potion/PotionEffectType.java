// Stand-in for the Bukkit API: the potion effects the plug-in grants, under their legacy names.
package org.bukkit.potion;

public enum PotionEffectType {
    FAST_DIGGING, SPEED, LUCK, INCREASE_DAMAGE
}
