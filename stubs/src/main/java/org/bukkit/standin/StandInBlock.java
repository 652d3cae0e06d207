// Stand-in for the Bukkit server: a block position; equal when world and coordinates are.
package org.bukkit.standin;

import java.util.Collection;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.type(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored; Bukkit skips neighbour updates only when it is false.
        world.setType(x, y, z, type);
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return new StandInBlock(world, x + dx, y + dy, z + dz);
    }

    /** What breaking this block yields: ores their resource, stone cobblestone, grass dirt, others themselves. */
    @Override
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        // Tool and entity are ignored and the drop is always one item; Bukkit gives nothing when
        // the tool cannot harvest, and some ores yield several.
        Material type = getType();
        Material drop = switch (type) {
            case COAL_ORE, DEEPSLATE_COAL_ORE -> Material.COAL;
            case IRON_ORE, DEEPSLATE_IRON_ORE -> Material.RAW_IRON;
            case GOLD_ORE, DEEPSLATE_GOLD_ORE -> Material.RAW_GOLD;
            case COPPER_ORE, DEEPSLATE_COPPER_ORE -> Material.RAW_COPPER;
            case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE -> Material.DIAMOND;
            case EMERALD_ORE, DEEPSLATE_EMERALD_ORE -> Material.EMERALD;
            case LAPIS_ORE, DEEPSLATE_LAPIS_ORE -> Material.LAPIS_LAZULI;
            case REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE -> Material.REDSTONE;
            case NETHER_QUARTZ_ORE -> Material.QUARTZ;
            case STONE -> Material.COBBLESTONE;
            case GRASS_BLOCK -> Material.DIRT;
            case AIR, BEDROCK, BARRIER -> null;
            default -> type.isItem() ? type : null;
        };
        return drop == null ? List.of() : List.of(new ItemStack(drop));
    }

    @Override
    public boolean breakNaturally(ItemStack tool) {
        Collection<ItemStack> drops = getDrops(tool, null);
        boolean wasSolid = getType() != Material.AIR;
        setType(Material.AIR);
        Location at = getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack drop : drops) {
            world.dropItemNaturally(at, drop);
        }
        return wasSolid;
    }
}
