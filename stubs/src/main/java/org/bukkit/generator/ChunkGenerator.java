// Stand-in for the Bukkit API: a plug-in's terrain generator, asked once per 16x16 chunk.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Material;

public abstract class ChunkGenerator {
    /**
     * Bukkit's defaults for these six hooks are false; this stub returns true for each.
     */
    public boolean shouldGenerateNoise() {
        return true;
    }

    public boolean shouldGenerateSurface() {
        return true;
    }

    public boolean shouldGenerateCaves() {
        return true;
    }

    public boolean shouldGenerateDecorations() {
        return true;
    }

    public boolean shouldGenerateMobs() {
        return true;
    }

    public boolean shouldGenerateStructures() {
        return true;
    }

    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public interface ChunkData {
        int getMinHeight();

        int getMaxHeight();

        void setBlock(int x, int y, int z, Material material);
    }
}
