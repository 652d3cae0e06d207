/*
 * Checks that the built plug-in starts inside the server. Every command in the built plugin.yml
 * must get an executor, and the CityBuild world must be made by the plug-in's generator with the
 * expected plot and road layout. Both tests read target/classes, so the plug-in must be compiled
 * with its resources before they run.
 */
package com.tornerio.citybuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class PluginStartTest extends ServerTestBase {

    private Material block(World world, int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    @Test
    void enablingBindsEveryCommandOfPluginYml() {
        start();
        StandInPlayer anna = join("Anna");
        // Operator status lets the player pass the rank checks some commands make before
        // answering.
        server.op("Anna");
        // Reads the plugin.yml copied into target/classes, so the expected 41 must change whenever
        // a command is added or removed.
        ConfigurationSection commands = YamlConfiguration.loadConfiguration(new File("target/classes/plugin.yml"))
                .getConfigurationSection("commands");
        assertEquals(41, commands.getKeys(false).size());
        for (String name : commands.getKeys(false)) {
            // The output length is remembered so that only the answer to this one command is
            // searched.
            int before = output().length();
            assertTrue(server.command(anna, "/" + name), name);
            // an unbound command would only answer with its usage line
            String usage = commands.getString(name + ".usage").replace("<command>", name);
            String answer = output().substring(before);
            assertFalse(answer.contains("Anna: " + usage + "\n") || answer.contains("internal error"), name + ": " + answer);
        }
        // the alias of /auktion reaches the same executor
        cmd(anna, "/ah");
        assertEquals("» Auktionshaus (Seite 1)", openTitle(anna));
    }

    @Test
    void cityBuildWorldIsMadeByThePluginsGenerator() {
        start();
        World city = world("CityBuild");
        assertNotNull(city);
        // a plot: grass at y 64 with an oak-slab border at y 65 on its edge cells
        assertEquals(Material.GRASS_BLOCK, block(city, 10, 64, 10));
        assertEquals(Material.AIR, block(city, 10, 65, 10));
        assertEquals(Material.OAK_SLAB, block(city, 0, 65, 10));
        assertEquals(Material.OAK_SLAB, block(city, 29, 65, 29));
        // Below the surface comes stone, and bedrock lies at the lowest layer, y −64.
        assertEquals(Material.STONE, block(city, 10, 63, 10));
        assertEquals(Material.BEDROCK, block(city, 10, -64, 10));
        // the 5-block road strips of each 35-block cell
        assertEquals(Material.BIRCH_PLANKS, block(city, 30, 64, 10));
        // (34, 34) is where the two road strips of cell 0,0 cross, and 35 begins the next cell's
        // plot.
        assertEquals(Material.BIRCH_PLANKS, block(city, 34, 64, 34));
        assertEquals(Material.GRASS_BLOCK, block(city, 35, 64, 35));
        // negative coordinates repeat the grid across the origin
        assertEquals(Material.BIRCH_PLANKS, block(city, -1, 64, -10));
        assertEquals(Material.BIRCH_PLANKS, block(city, -10, 64, -5));
        assertEquals(Material.OAK_SLAB, block(city, -6, 65, -20));
        assertEquals(Material.GRASS_BLOCK, block(city, -20, 64, -20));
        assertEquals(Material.AIR, block(city, -20, 65, -20));
    }
}
