// Stand-in for the Bukkit API: the block and item types the plug-in and its tests use.
package org.bukkit;

/**
 * Holds only these constants, so valueOf with any other Bukkit material name, as readItem in
 * MemorySection does, throws IllegalArgumentException here where Bukkit would find it.
 */
public enum Material {
    AIR(false), WATER(false), LAVA(false),
    STONE, DIRT, GRASS_BLOCK, COBBLESTONE, SAND, BEDROCK, NETHERRACK, END_STONE,
    OAK_LOG, BIRCH_LOG, SPRUCE_LOG, OAK_WOOD, CRIMSON_STEM, WARPED_HYPHAE, OAK_LEAVES,
    BIRCH_PLANKS, OAK_SLAB, DARK_OAK_SLAB,
    COAL_ORE, DEEPSLATE_COAL_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE, IRON_ORE, DEEPSLATE_IRON_ORE,
    GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE,
    DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE, NETHER_GOLD_ORE,
    NETHER_QUARTZ_ORE, ANCIENT_DEBRIS,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, NETHERITE_BLOCK, BEACON, BARRIER,
    CHEST, ENDER_CHEST, CRAFTING_TABLE, TORCH, SPAWNER, END_PORTAL_FRAME, TRIPWIRE_HOOK, PLAYER_HEAD,
    SHULKER_BOX(1), BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, WHITE_WOOL,
    COAL, RAW_IRON, RAW_GOLD, RAW_COPPER, LAPIS_LAZULI, REDSTONE, GOLD_NUGGET, IRON_INGOT, GOLD_INGOT,
    DIAMOND, EMERALD, QUARTZ, NETHERITE_SCRAP, NETHERITE_INGOT, NETHER_STAR,
    COD, ROTTEN_FLESH, BONE, STRING, GUNPOWDER, PORKCHOP, BEEF, MUTTON, CHICKEN, LEATHER, FEATHER,
    BREAD, WHEAT, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, ARROW, STICK, PAPER, BOOK, WRITTEN_BOOK(16),
    NAME_TAG, CLOCK, EXPERIENCE_BOTTLE, CYAN_DYE, GRAY_DYE, LIME_DYE, PINK_DYE,
    DIAMOND_PICKAXE(1, 1561), DIAMOND_AXE(1, 1561), DIAMOND_SHOVEL(1, 1561), DIAMOND_SWORD(1, 1561),
    DIAMOND_HELMET(1, 363), IRON_PICKAXE(1, 250), IRON_SWORD(1, 250), NETHERITE_SWORD(1, 2031),
    FISHING_ROD(1, 64), ELYTRA(1, 432);

    private final boolean item;
    private final int maxStackSize;
    private final short maxDurability;

    Material() {
        this(64, 0, true);
    }

    Material(boolean item) {
        this(64, 0, item);
    }

    Material(int maxStackSize) {
        this(maxStackSize, 0, true);
    }

    Material(int maxStackSize, int maxDurability) {
        this(maxStackSize, maxDurability, true);
    }

    Material(int maxStackSize, int maxDurability, boolean item) {
        this.item = item;
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isItem() {
        return item;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }
}
