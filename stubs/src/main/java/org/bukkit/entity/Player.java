// Stand-in for the Bukkit API: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean hasPermission(String permission);

    boolean isOnline();

    void kickPlayer(String message);

    boolean isGlowing();

    void setGlowing(boolean glowing);

    void setPlayerListName(String name);

    boolean isFlying();

    void setFlying(boolean flying);

    boolean getAllowFlight();

    void setAllowFlight(boolean allow);

    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView openInventory(Inventory inventory);

    InventoryView openWorkbench(Location location, boolean force);

    InventoryView openAnvil(Location location, boolean force);

    void closeInventory();

    void openBook(ItemStack book);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void sendActionBar(String message);

    void setFoodLevel(int level);

    void setSaturation(float saturation);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    int getStatistic(Statistic statistic);
}
