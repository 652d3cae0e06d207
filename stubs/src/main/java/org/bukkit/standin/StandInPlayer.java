// Stand-in for the Bukkit server: a player made up by name, who keeps and prints what it receives.
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInPlayer extends StandInEntity.Mob implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final StandInInventory enderChest = new StandInInventory(27, "Ender Chest");
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Map<PotionEffectType, Long> effectEnds = new EnumMap<>(PotionEffectType.class);
    private InventoryView view;
    private Scoreboard scoreboard;
    private boolean online;
    private boolean flying;
    private boolean allowFlight;
    private boolean glowing;
    private String playerListName;
    private int foodLevel = 20;
    private float saturation = 5;
    long playedTicks;

    StandInPlayer(StandInServer server, String name, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        this.uuid = uuidOf(name);
        this.playerListName = name;
        this.scoreboard = server.getScoreboardManager().getNewScoreboard();
    }

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Every chat message received, colour codes stripped. */
    public List<String> messages() {
        return messages;
    }

    /** Every action bar text received, colour codes stripped. */
    public List<String> actionBars() {
        return actionBars;
    }

    /** The inventory view open now, or null. */
    public InventoryView openView() {
        return view;
    }

    public Collection<PotionEffect> effects() {
        return effects.values();
    }

    public int foodLevel() {
        return foodLevel;
    }

    public float saturation() {
        return saturation;
    }

    public String playerListName() {
        return playerListName;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    /** One server tick: counts play time and ends expired potion effects. */
    void tick(long now) {
        playedTicks++;
        effectEnds.entrySet().removeIf(end -> {
            boolean over = end.getValue() <= now;
            if (over) {
                effects.remove(end.getKey());
            }
            return over;
        });
    }

    private void print(String kind, String text) {
        server.print(name + kind + StandInServer.strip(text));
    }

    @Override
    public String describe() {
        return super.describe() + " " + name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(StandInServer.strip(message));
        print(": ", message);
    }

    @Override
    public void sendActionBar(String message) {
        actionBars.add(StandInServer.strip(message));
        print(" [actionbar] ", message);
    }

    /**
     * An op has every permission here; in Bukkit an op is still refused a permission whose default
     * is false or not op.
     */
    @Override
    public boolean hasPermission(String permission) {
        return server.isOp(uuid) || server.isDefaultPermission(permission);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void kickPlayer(String message) {
        print(" [kick] ", message);
        server.quit(this);
    }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = server.fire(
                new PlayerTeleportEvent(this, getLocation(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN));
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        moveTo(event.getTo());
        return true;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public void setPlayerListName(String name) {
        this.playerListName = name;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean flying) {
        if (flying && !allowFlight) {
            throw new IllegalArgumentException(name + " is not allowed to fly");
        }
        this.flying = flying;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        flying &= allow;
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        return open(inventory, inventory instanceof StandInInventory s ? s.getTitle() : "");
    }

    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        // Location and force are ignored and a view always opens; in Bukkit, with force false and
        // no workbench block at the location, nothing opens and null is returned (the same holds
        // for openAnvil below).
        return open(new StandInInventory(10, "Crafting"), "Crafting");
    }

    @Override
    public InventoryView openAnvil(Location location, boolean force) {
        return open(new StandInInventory(3, "Repair"), "Repair");
    }

    private InventoryView open(Inventory inventory, String title) {
        closeInventory();
        view = new InventoryView(inventory, getInventory(), title);
        print(" [inventory] ", title);
        server.printSlots(inventory);
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView old = view;
        if (old != null) {
            view = null;
            server.fire(new InventoryCloseEvent(old, this));
        }
    }

    @Override
    public void openBook(ItemStack book) {
        BookMeta meta = (BookMeta) book.getItemMeta();
        server.print(name + " [book]");
        List<String> pages = meta.getPages();
        for (int i = 0; i < pages.size(); i++) {
            server.print("  page " + (i + 1) + ": " + StandInServer.strip(pages.get(i)));
        }
    }

    /**
     * Does nothing and records nothing, where Bukkit sends the sound to the player's client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void setFoodLevel(int level) {
        foodLevel = level;
    }

    @Override
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        effectEnds.put(effect.getType(), server.getScheduler().currentTick() + effect.getDuration());
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        effectEnds.remove(type);
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** Ticks played on this server, this and earlier sessions; the only statistic the stand-in counts. */
    @Override
    public int getStatistic(Statistic statistic) {
        // Every statistic gives this same count; Bukkit gives that statistic's own count and
        // throws IllegalArgumentException for a statistic that needs a Material or EntityType.
        return (int) playedTicks;
    }
}
