// Stand-in for the Bukkit API: an entity that can die.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    Player getKiller();
}
