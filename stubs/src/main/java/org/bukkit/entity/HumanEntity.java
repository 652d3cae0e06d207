// Stand-in for the Bukkit API: a human (player) entity.
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
