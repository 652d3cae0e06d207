/*
 * Base for every plug-in test. It runs one server per test in a JUnit temporary folder and
 * captures all server output in a buffer that the helpers search. Config must be written before
 * start(), and start() must come before join, cmd or world. restart() stops and starts on the same
 * folder, so saved files carry over, and stopServer stops whatever still runs after each test.
 */
package com.tornerio.citybuild;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server on a temporary folder with the plug-in built into target/classes, as the
 * server loads it, and plays it as a player would.
 */
abstract class ServerTestBase {

    @TempDir
    Path dir;
    /**
     * Null until start(), and replaced on each restart.
     */
    StandInServer server;
    /**
     * Replaced on every start, so after restart() output() holds only what the new server printed.
     */
    private ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Writes the plug-in's config.yml before the server starts, as if saved by an earlier run. */
    void writeConfig(String yaml) throws IOException {
        Path file = dir.resolve("plugins/CityBuild/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    /** A player's UUID, as the server makes it from the name. */
    static String id(String name) {
        // Makes the name-based UUID from "OfflinePlayer:" plus the name, so config keys can be
        // built before the player ever joins.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    StandInServer start() {
        output = new ByteArrayOutputStream();
        // The PrintStream flushes on every write and uses UTF-8, so text reaches the buffer at
        // once and German letters and box characters decode correctly.
        server = new StandInServer(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        // Loads the plug-in from target/classes, so it must be compiled with its resources first.
        server.start(new File("target/classes"));
        return server;
    }

    StandInServer restart() {
        server.stop();
        return start();
    }

    @AfterEach
    void stopServer() {
        // Skips the stop for tests that failed before start().
        if (server != null) {
            server.stop();
        }
    }

    StandInPlayer join(String name) {
        return server.join(name);
    }

    /** Runs a command line such as "/p claim" as the player. */
    void cmd(Player player, String line) {
        // Fails the test when the server does not know the command, naming the line.
        assertTrue(server.command(player, line), "unknown command " + line);
    }

    /** Everything the server printed since it started (messages, menus, books, log), colour codes stripped. */
    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    String lastMessage(StandInPlayer player) {
        // Returns "" instead of throwing when the player has no messages yet.
        return player.messages().isEmpty() ? "" : player.messages().get(player.messages().size() - 1);
    }

    boolean received(StandInPlayer player, String text) {
        return player.messages().stream().anyMatch(m -> m.contains(text));
    }

    /** The config as saved in the data folder. */
    YamlConfiguration savedConfig() {
        // Reads the file fresh on each call, so it shows only what the plug-in has written to
        // disk.
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/CityBuild/config.yml").toFile());
    }

    /** The player's title of the open inventory view, or null. */
    String openTitle(StandInPlayer player) {
        // The title has its colour codes stripped, so tests compare plain text.
        return player.openView() == null ? null : StandInServer.strip(player.openView().getTitle());
    }

    org.bukkit.World world(String name) {
        return Bukkit.getWorld(name);
    }
}
