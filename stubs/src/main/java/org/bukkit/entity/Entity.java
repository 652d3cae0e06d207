// Stand-in for the Bukkit API: anything that lives in a world besides blocks.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void remove();

    boolean isDead();
}
