// Stand-in for the Bukkit API: describes a world to create or load.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;
import org.bukkit.standin.StandInServer;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;

    /**
     * No null check on name here, unlike Bukkit, which throws IllegalArgumentException.
     */
    public WorldCreator(String name) {
        this.name = name;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public World createWorld() {
        return StandInServer.current().createWorld(name, environment, generator);
    }
}
