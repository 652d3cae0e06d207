// Stand-in for the Bukkit API: one block position in a world.
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public interface Block {
    Location getLocation();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    Block getRelative(int dx, int dy, int dz);

    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);

    boolean breakNaturally(ItemStack tool);
}
