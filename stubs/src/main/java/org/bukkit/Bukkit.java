// Stand-in for the Bukkit API: static access to the running (stand-in) server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.standin.StandInInventory;
import org.bukkit.standin.StandInServer;

public final class Bukkit {
    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.current().getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return StandInServer.current().getOnlinePlayers();
    }

    public static World getWorld(String name) {
        return StandInServer.current().world(name);
    }

    public static List<World> getWorlds() {
        return StandInServer.current().getWorlds();
    }

    public static File getWorldContainer() {
        return StandInServer.current().getWorldContainer();
    }

    public static boolean unloadWorld(World world, boolean save) {
        return StandInServer.current().unloadWorld(world, save);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return StandInServer.current().getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return StandInServer.current().getOfflinePlayer(id);
    }

    public static Player getPlayer(String name) {
        return StandInServer.current().getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return StandInServer.current().getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return StandInServer.current().getPlayerExact(name);
    }

    /**
     * The holder argument is ignored in this stub, unlike Bukkit, where the new inventory reports
     * that holder as its own.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandInInventory(size, title);
    }

    public static ScoreboardManager getScoreboardManager() {
        return StandInServer.current().getScoreboardManager();
    }
}
