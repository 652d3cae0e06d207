// Stand-in for the Bukkit API: base class of a plug-in's main class, set up by the stand-in server's loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final StandInServer.Description description = StandInServer.current().loading();
    private final File configFile = new File(description.dataFolder(), "config.yml");
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        return null;
    }

    @Override
    public String getName() {
        return description.name();
    }

    public Server getServer() {
        return description.server();
    }

    public Logger getLogger() {
        return description.logger();
    }

    public PluginCommand getCommand(String name) {
        return description.commands().get(name.toLowerCase());
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Only the file is read; Bukkit's reloadConfig also sets the jar's config.yml as
            // defaults, which this stub leaves out.
            config = YamlConfiguration.loadConfiguration(configFile);
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            getLogger().severe("Could not save " + configFile + ": " + e);
        }
    }

    /** Copies config.yml out of the plug-in jar into the data folder unless a copy is there already. */
    public void saveDefaultConfig() {
        byte[] bundled = description.resource("config.yml");
        // A jar without config.yml is quietly skipped; Bukkit's saveResource throws
        // IllegalArgumentException then.
        if (configFile.exists() || bundled == null) {
            return;
        }
        try {
            Files.createDirectories(configFile.getParentFile().toPath());
            Files.write(configFile.toPath(), bundled);
        } catch (IOException e) {
            getLogger().severe("Could not save " + configFile + ": " + e);
        }
    }
}
