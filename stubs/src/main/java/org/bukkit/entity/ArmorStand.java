// Stand-in for the Bukkit API: an armor stand, used as a floating name display.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setInvisible(boolean invisible);

    void setMarker(boolean marker);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean invulnerable);

    void setSilent(boolean silent);

    void setCustomName(String name);

    void setCustomNameVisible(boolean visible);
}
