// Stand-in for the Bukkit API: a loaded world.
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {
    Location getSpawnLocation();

    boolean setSpawnLocation(int x, int y, int z);

    List<Entity> getEntities();

    Item dropItemNaturally(Location location, ItemStack item);

    Block getBlockAt(int x, int y, int z);

    int getMaxHeight();

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    /**
     * Bukkit also defines CUSTOM, which this stub leaves out.
     */
    enum Environment { NORMAL, NETHER, THE_END }
}
