// Stand-in for the Bukkit API: the kinds of entity.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, SKELETON, CREEPER, SPIDER, PIG, COW, SHEEP, CHICKEN, ARMOR_STAND, ITEM, ARROW, PLAYER
}
