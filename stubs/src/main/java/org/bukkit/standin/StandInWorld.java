// Stand-in for the Bukkit server: a world whose blocks are generated per 16x16 chunk on first touch and whose changes are saved in its folder.
package org.bukkit.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    private static final Material[] MATERIALS = Material.values();

    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final ChunkGenerator generator;
    private final File folder;
    private final int minY;
    private final int maxY;
    private final Map<Long, short[]> chunks = new HashMap<>();
    /** Blocks set after generation, per chunk key and index in the chunk: what a save writes. */
    private final Map<Long, Map<Integer, Material>> changes = new LinkedHashMap<>();
    final List<StandInEntity> entities = new ArrayList<>();
    private int spawnX = 0;
    private int spawnY = 65;
    private int spawnZ = 0;

    StandInWorld(StandInServer server, String name, Environment environment, ChunkGenerator generator, File folder) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.generator = generator;
        this.folder = folder;
        this.minY = environment == Environment.NORMAL ? -64 : 0;
        this.maxY = environment == Environment.NORMAL ? 320 : 256;
        load();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, spawnX + 0.5, spawnY, spawnZ + 0.5);
    }

    @Override
    public boolean setSpawnLocation(int x, int y, int z) {
        spawnX = x;
        spawnY = y;
        spawnZ = z;
        return true;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        for (StandInPlayer player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                all.add(player);
            }
        }
        return all;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The drop lands exactly at the given location and is only added to this world's entity
        // list. Bukkit's dropItemNaturally adds a random offset.
        StandInEntity.Drop drop = new StandInEntity.Drop(location, item.clone());
        entities.add(drop);
        return drop;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public int getMaxHeight() {
        return maxY;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        // Any type other than ArmorStand throws here. Bukkit's World.spawn accepts any spawnable
        // entity class.
        if (type != ArmorStand.class) {
            throw new IllegalArgumentException("the stand-in spawns only armor stands this way, not " + type.getSimpleName());
        }
        T entity = type.cast(new StandInEntity.Stand(location));
        if (function != null) {
            function.accept(entity);
        }
        entities.add((StandInEntity) entity);
        return entity;
    }

    Material type(int x, int y, int z) {
        if (y < minY || y >= maxY) {
            return Material.AIR;
        }
        short code = chunk(x >> 4, z >> 4)[index(x, y, z)];
        return code == 0 ? Material.AIR : MATERIALS[code - 1];
    }

    void setType(int x, int y, int z, Material type) {
        if (y < minY || y >= maxY) {
            return;
        }
        short[] blocks = chunk(x >> 4, z >> 4);
        int index = index(x, y, z);
        short code = code(type);
        if (blocks[index] != code) {
            blocks[index] = code;
            changes.computeIfAbsent(key(x >> 4, z >> 4), k -> new HashMap<>()).put(index, type);
        }
    }

    private static short code(Material type) {
        return type == null || type == Material.AIR ? 0 : (short) (type.ordinal() + 1);
    }

    private int index(int x, int y, int z) {
        return (y - minY) << 8 | (z & 15) << 4 | (x & 15);
    }

    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | (chunkZ & 0xffffffffL);
    }

    private short[] chunk(int chunkX, int chunkZ) {
        long key = key(chunkX, chunkZ);
        short[] blocks = chunks.get(key);
        if (blocks == null) {
            blocks = generate(chunkX, chunkZ);
            chunks.put(key, blocks);
            for (Map.Entry<Integer, Material> change : changes.getOrDefault(key, Map.of()).entrySet()) {
                blocks[change.getKey()] = code(change.getValue());
            }
        }
        return blocks;
    }

    private short[] generate(int chunkX, int chunkZ) {
        short[] blocks = new short[(maxY - minY) << 8];
        ChunkGenerator.ChunkData data = new ChunkGenerator.ChunkData() {
            @Override
            public int getMinHeight() {
                return minY;
            }

            @Override
            public int getMaxHeight() {
                return maxY;
            }

            @Override
            public void setBlock(int x, int y, int z, Material material) {
                if (x >= 0 && x < 16 && z >= 0 && z < 16 && y >= minY && y < maxY) {
                    blocks[index(x, y, z)] = code(material);
                }
            }
        };
        // Where Bukkit would run vanilla noise generation, this stub fills a flat column of stone,
        // netherrack or end stone instead, so terrain never matches the real world's shape.
        if (generator == null || generator.shouldGenerateNoise()) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    flatColumn(data, x, z);
                }
            }
        }
        if (generator != null) {
            Random random = new Random(name.hashCode() * 341873128712L + chunkX * 132897987541L + chunkZ);
            // Only generateNoise is called on the plugin generator. Bukkit also calls
            // generateSurface, generateBedrock and generateCaves, each behind its own
            // shouldGenerate check, and those hooks never run in this stub.
            generator.generateNoise(this, random, chunkX, chunkZ, data);
        }
        return blocks;
    }

    /** The default terrain: bedrock, stone and grass up to y 64; netherrack or end stone in the other dimensions. */
    private void flatColumn(ChunkGenerator.ChunkData data, int x, int z) {
        Material fill = switch (environment) {
            case NORMAL -> Material.STONE;
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
        };
        for (int y = minY; y <= 64; y++) {
            data.setBlock(x, y, z, fill);
        }
        if (environment == Environment.NORMAL) {
            data.setBlock(x, minY, z, Material.BEDROCK);
            data.setBlock(x, 64, z, Material.GRASS_BLOCK);
        }
    }

    private File blocksFile() {
        return new File(folder, "blocks.txt");
    }

    private void load() {
        folder.mkdirs();
        File file = blocksFile();
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] w = line.split(" ");
                int x = Integer.parseInt(w[1]);
                int y = Integer.parseInt(w[2]);
                int z = Integer.parseInt(w[3]);
                if (w[0].equals("spawn")) {
                    setSpawnLocation(x, y, z);
                } else {
                    changes.computeIfAbsent(key(x >> 4, z >> 4), k -> new HashMap<>())
                            .put(index(x, y, z), Material.valueOf(w[0]));
                }
            }
        } catch (IOException | RuntimeException e) {
            server.print("Could not read " + file + ": " + e);
        }
    }

    /** Writes the spawn and every block changed since generation, one "MATERIAL X Y Z" line each. */
    void save() {
        StringBuilder text = new StringBuilder("spawn " + spawnX + " " + spawnY + " " + spawnZ + "\n");
        for (Map.Entry<Long, Map<Integer, Material>> chunk : changes.entrySet()) {
            int chunkX = (int) (chunk.getKey() >> 32);
            int chunkZ = (int) (long) chunk.getKey();
            for (Map.Entry<Integer, Material> change : chunk.getValue().entrySet()) {
                int index = change.getKey();
                text.append(change.getValue()).append(' ').append(chunkX * 16 + (index & 15)).append(' ')
                        .append((index >> 8) + minY).append(' ').append(chunkZ * 16 + (index >> 4 & 15)).append('\n');
            }
        }
        try {
            folder.mkdirs();
            Files.writeString(blocksFile().toPath(), text);
        } catch (IOException e) {
            server.print("Could not save " + blocksFile() + ": " + e);
        }
    }
}
