package com.tornerio.citybuild;

import java.io.File;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class Main extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Maps a plot key to its owner's UUID. Keys here are the plot keys used by all plot maps
     * below.
     */
    private final Map<String, UUID> plots = new HashMap<>();
    private final Map<UUID, Integer> claimCounts = new HashMap<>();
    private final Map<String, Map<String, Boolean>> plotFlags = new HashMap<>();
    private final Map<String, Set<UUID>> addedPlayers = new HashMap<>();
    private final Map<String, Map<UUID, Long>> trustedPlayers = new HashMap<>();
    /**
     * Holds at most one warp per plot key.
     */
    private final Map<String, PlotWarp> plotWarps = new HashMap<>();
    /**
     * Each entry is "plotA|plotB", as parsed in loadAllData.
     */
    private final Set<String> mergedPlotConnections = new HashSet<>();
    private final Map<UUID, Map<String, Integer>> jobLevels = new HashMap<>();
    private final Map<UUID, Map<String, Double>> jobXp = new HashMap<>();
    private final Map<UUID, Map<String, ItemStack[]>> jobBackpacks = new HashMap<>();
    private String lastFarmWorldResetMonth = "";

    private final Map<UUID, Double> playerCoins = new HashMap<>();
    private final Map<UUID, String> playerRanks = new HashMap<>();
    private final Map<UUID, Long> premiumExpirations = new HashMap<>();
    private final Map<UUID, Boolean> hasUsedTestRank = new HashMap<>();
    private final Map<UUID, String> selectedTitles = new HashMap<>();
    /**
     * Insertion order is kept, so listings stay in the order they were added or loaded.
     */
    private final Map<UUID, AuctionItem> auctionHouse = new LinkedHashMap<>();
    private final Map<UUID, Boolean> tpaEnabled = new HashMap<>();
    private final Map<UUID, Boolean> msgEnabled = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> activatedCrateKeys = new HashMap<>();

    private static class PlotWarp {
        private final String plotKey;
        private final String name;
        private final String category;
        private final Location location;

        private PlotWarp(String plotKey, String name, String category, Location location) {
            this.plotKey = plotKey;
            this.name = name;
            this.category = category;
            this.location = location;
        }
    }

    public static class AuctionItem {
        /**
         * A fresh random ID is made on every construction, so a listing reloaded from the config
         * gets a new ID each time. The config key it was stored under is not reused.
         */
        private final UUID auctionId = UUID.randomUUID();
        private final UUID sellerUUID;
        private final String sellerName;
        private final ItemStack item;
        private final double price;

        public AuctionItem(UUID sellerUUID, String sellerName, ItemStack item, double price) {
            this.sellerUUID = sellerUUID;
            this.sellerName = sellerName;
            this.item = item;
            this.price = price;
        }

        public UUID getAuctionId() { return auctionId; }
        public UUID getSellerUUID() { return sellerUUID; }
        public String getSellerName() { return sellerName; }
        public ItemStack getItem() { return item; }
        public double getPrice() { return price; }
    }
    private static class BanEntry {
        private final UUID target;
        private final String targetName;
        private final UUID staff;
        private final String staffName;
        private final String staffRank;
        /**
         * Epoch milliseconds. When loaded from config, 0 means a permanent ban.
         */
        private final long expiresAt;
        private final String durationText;

        private BanEntry(UUID target, String targetName, UUID staff, String staffName, String staffRank, long expiresAt, String durationText) {
            this.target = target;
            this.targetName = targetName;
            this.staff = staff;
            this.staffName = staffName;
            this.staffRank = staffRank;
            this.expiresAt = expiresAt;
            this.durationText = durationText;
        }
    }

    private static class MuteEntry {
        private final UUID target;
        private final String targetName;
        private final UUID staff;
        private final String staffName;
        /**
         * Epoch milliseconds. Mutes whose time has passed are dropped when loading.
         */
        private final long expiresAt;
        private final String durationText;

        private MuteEntry(UUID target, String targetName, UUID staff, String staffName, long expiresAt, String durationText) {
            this.target = target;
            this.targetName = targetName;
            this.staff = staff;
            this.staffName = staffName;
            this.expiresAt = expiresAt;
            this.durationText = durationText;
        }
    }
    private final Map<UUID, BanEntry> activeBans = new HashMap<>();
    private final Map<UUID, MuteEntry> activeMutes = new HashMap<>();

    private boolean chatOpen = true;
    /**
     * Booster type mapped to its expiry in epoch milliseconds. Expired ones are dropped when
     * loading.
     */
    private final Map<String, Long> activeBoosters = new HashMap<>();
    private final Map<UUID, Long> flyPassExpirations = new HashMap<>();

    /**
     * Rebuilds all in-memory state from the config. The sections depend on each other's order, as
     * noted at the plot, merge and warp steps.
     */
    private void loadAllData() {

        lastFarmWorldResetMonth = getConfig().getString("last_farm_reset_month", "");

        chatOpen = getConfig().getBoolean("chat_open", true);

        ConfigurationSection muteSec = getConfig().getConfigurationSection("mutes");
        if (muteSec != null) {
            for (String key : muteSec.getKeys(false)) {
                try {
                    UUID target = UUID.fromString(key);
                    long expires = muteSec.getLong(key + ".expiresAt");
                    // Mutes have no permanent form. An expiresAt of 0 or a missing one is never in
                    // the future, so the entry is dropped on load.
                    if (expires <= System.currentTimeMillis()) continue;
                    // A missing staff value makes UUID.fromString throw. The catch below then
                    // skips the whole entry, just as for bans.
                    UUID staff = UUID.fromString(muteSec.getString(key + ".staff"));
                    activeMutes.put(target, new MuteEntry(
                        target,
                        muteSec.getString(key + ".targetName", "Unbekannt"),
                        staff,
                        muteSec.getString(key + ".staffName", "Unbekannt"),
                        expires,
                        muteSec.getString(key + ".duration", "5 Stunden")));
                } catch (Exception ignored) {}
            }
        }

        ConfigurationSection banSec = getConfig().getConfigurationSection("bans");
        if (banSec != null) {
            for (String key : banSec.getKeys(false)) {
                try {
                    UUID target = UUID.fromString(key);
                    long expires = banSec.getLong(key + ".expiresAt");
                    // An expiry of 0 marks a permanent ban
                    if (expires != 0 && expires <= System.currentTimeMillis()) continue;
                    UUID staff = UUID.fromString(banSec.getString(key + ".staff"));
                    activeBans.put(target, new BanEntry(
                        target,
                        banSec.getString(key + ".targetName", "Unbekannt"),
                        staff,
                        banSec.getString(key + ".staffName", "Unbekannt"),
                        banSec.getString(key + ".staffRank", "Moderator"),
                        expires,
                        banSec.getString(key + ".duration", expires == 0 ? "Permanent" : "f\u00fcr ein Jahr")));
                } catch (Exception ignored) {}
            }
        }

        ConfigurationSection boosterSec = getConfig().getConfigurationSection("active_boosters");
        if (boosterSec != null) {
            for (String type : boosterSec.getKeys(false)) {
                // A missing or non-numeric value reads as 0, which is never in the future, so the
                // booster is dropped.
                long expire = boosterSec.getLong(type);
                if (expire > System.currentTimeMillis()) {
                    activeBoosters.put(type, expire);
                }
            }
        }

        ConfigurationSection flySec = getConfig().getConfigurationSection("fly_passes");
        if (flySec != null) {
            for (String uuidKey : flySec.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidKey);
                    long expire = flySec.getLong(uuidKey);
                    if (expire > System.currentTimeMillis()) {
                        flyPassExpirations.put(uuid, expire);
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        }

        ConfigurationSection playerSec = getConfig().getConfigurationSection("players");
        if (playerSec != null) {
            for (String key : playerSec.getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                if (getConfig().contains("players." + key + ".coins")) {
                    playerCoins.put(uuid, getConfig().getDouble("players." + key + ".coins"));
                }
                if (getConfig().contains("players." + key + ".rank")) {
                    playerRanks.put(uuid, getConfig().getString("players." + key + ".rank"));
                }
                if (getConfig().contains("players." + key + ".premium_expire")) {
                    premiumExpirations.put(uuid, getConfig().getLong("players." + key + ".premium_expire"));
                }
                if (getConfig().contains("players." + key + ".used_test")) {
                    hasUsedTestRank.put(uuid, getConfig().getBoolean("players." + key + ".used_test"));
                }
                if (getConfig().contains("players." + key + ".title")) {
                    selectedTitles.put(uuid, getConfig().getString("players." + key + ".title", "none"));
                }
                // TPA and private messages default to enabled. Every stored player gets an entry
                // even if the keys are absent.
                tpaEnabled.put(uuid, getConfig().getBoolean("players." + key + ".tpa_enabled", true));
                msgEnabled.put(uuid, getConfig().getBoolean("players." + key + ".msg_enabled", true));
                ConfigurationSection crateSec = getConfig().getConfigurationSection("players." + key + ".crate_keys");
                if (crateSec != null) {
                    for (String crateType : crateSec.getKeys(false)) {
                        activatedCrateKeys.computeIfAbsent(uuid, k -> new HashMap<>()).put(crateType, crateSec.getInt(crateType));
                    }
                }
            }
        }

        ConfigurationSection jobLvlSec = getConfig().getConfigurationSection("jobs.levels");
        if (jobLvlSec != null) {
            for (String key : jobLvlSec.getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                ConfigurationSection jobSec = getConfig().getConfigurationSection("jobs.levels." + key);
                if (jobSec != null) {
                    for (String jobName : jobSec.getKeys(false)) {
                        jobLevels.computeIfAbsent(uuid, k -> new HashMap<>()).put(jobName, getConfig().getInt("jobs.levels." + key + "." + jobName));
                    }
                }
            }
        }
        ConfigurationSection jobXpSec = getConfig().getConfigurationSection("jobs.xp");
        if (jobXpSec != null) {
            for (String key : jobXpSec.getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                ConfigurationSection jobSec = getConfig().getConfigurationSection("jobs.xp." + key);
                if (jobSec != null) {
                    for (String jobName : jobSec.getKeys(false)) {
                        jobXp.computeIfAbsent(uuid, k -> new HashMap<>()).put(jobName, getConfig().getDouble("jobs.xp." + key + "." + jobName));
                    }
                }
            }
        }

        ConfigurationSection backpackSec = getConfig().getConfigurationSection("job_backpacks");
        if (backpackSec != null) {
            for (String uuidKey : backpackSec.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidKey);
                    ConfigurationSection playerSec2 = backpackSec.getConfigurationSection(uuidKey);
                    if (playerSec2 == null) continue;
                    for (String jobName : playerSec2.getKeys(false)) {
                        ConfigurationSection jobSec2 = playerSec2.getConfigurationSection(jobName);
                        if (jobSec2 == null) continue;
                        // A backpack always has 27 slots. Slot keys outside 0 to 26 are ignored. A
                        // non-numeric slot key throws into the outer catch, which skips this job
                        // and the player's remaining jobs.
                        ItemStack[] contents = new ItemStack[27];
                        for (String slotKey : jobSec2.getKeys(false)) {
                            int slot = Integer.parseInt(slotKey);
                            if (slot >= 0 && slot < contents.length) {
                                contents[slot] = jobSec2.getItemStack(slotKey);
                            }
                        }
                        jobBackpacks.computeIfAbsent(uuid, k -> new HashMap<>()).put(jobName, contents);
                    }
                } catch (Exception ignored) {}
            }
        }

        // Plots must load before merged connections and warps, because both filters below drop
        // entries whose plots are not in this map.
        ConfigurationSection plotSec = getConfig().getConfigurationSection("plots.owners");
        if (plotSec != null) {
            for (String key : plotSec.getKeys(false)) {
                plots.put(key, UUID.fromString(getConfig().getString("plots.owners." + key)));
                updatePlotBorder(Bukkit.getWorld("CityBuild"), key, true);
            }
        }

        ConfigurationSection claimSec = getConfig().getConfigurationSection("plots.claims");
        if (claimSec != null) {
            for (String key : claimSec.getKeys(false)) {
                claimCounts.put(UUID.fromString(key), getConfig().getInt("plots.claims." + key));
            }
        }

        // Merged connections are stored as "plotA|plotB"; drop those whose plots are no longer claimed
        mergedPlotConnections.clear();
        mergedPlotConnections.addAll(getConfig().getStringList("plots.merged"));
        mergedPlotConnections.removeIf(connection -> {
            // The limit of 2 keeps any further '|' inside the second plot key.
            String[] parts = connection.split("\\|", 2);
            return parts.length != 2 || !plots.containsKey(parts[0]) || !plots.containsKey(parts[1]);
        });

        ConfigurationSection flagsSec = getConfig().getConfigurationSection("plots.flags");
        if (flagsSec != null) {
            for (String plotKey : flagsSec.getKeys(false)) {
                ConfigurationSection plotFlagSec = flagsSec.getConfigurationSection(plotKey);
                if (plotFlagSec == null) continue;
                Map<String, Boolean> flags = plotFlags.computeIfAbsent(plotKey, k -> new HashMap<>());
                for (String flagName : plotFlagSec.getKeys(false)) {
                    flags.put(flagName, plotFlagSec.getBoolean(flagName));
                }
            }
        }

        ConfigurationSection addedSec = getConfig().getConfigurationSection("plots.added_players");
        if (addedSec != null) {
            for (String plotKey : addedSec.getKeys(false)) {
                List<String> ids = addedSec.getStringList(plotKey);
                Set<UUID> members = addedPlayers.computeIfAbsent(plotKey, k -> new HashSet<>());
                for (String id : ids) {
                    try {
                        members.add(UUID.fromString(id));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }

        ConfigurationSection trustedSec = getConfig().getConfigurationSection("plots.trusted_players");
        if (trustedSec != null) {
            for (String plotKey : trustedSec.getKeys(false)) {
                ConfigurationSection plotTrustedSec = trustedSec.getConfigurationSection(plotKey);
                if (plotTrustedSec == null) continue;
                Map<UUID, Long> trusted = trustedPlayers.computeIfAbsent(plotKey, k -> new HashMap<>());
                for (String id : plotTrustedSec.getKeys(false)) {
                    try {
                        trusted.put(UUID.fromString(id), plotTrustedSec.getLong(id));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }

        ConfigurationSection warpSec = getConfig().getConfigurationSection("plots.warps");
        if (warpSec != null) {
            for (String plotKey : warpSec.getKeys(false)) {
                String name = warpSec.getString(plotKey + ".name");
                String category = warpSec.getString(plotKey + ".category");
                Location location = warpSec.getLocation(plotKey + ".location");
                // Warps for unclaimed plots and incomplete warp records are dropped.
                if (!plots.containsKey(plotKey) || name == null || category == null || location == null) continue;
                plotWarps.put(plotKey, new PlotWarp(plotKey, name, category, location));
            }
        }

        World cityBuild = Bukkit.getWorld("CityBuild");
        if (cityBuild != null) {
            // A copy is iterated so that changes to mergedPlotConnections during the border and
            // surface updates cannot disturb the loop.
            for (String connection : new HashSet<>(mergedPlotConnections)) {
                String[] parts = connection.split("\\|", 2);
                if (parts.length == 2) {
                    updatePlotBorder(cityBuild, parts[0], true);
                    updatePlotBorder(cityBuild, parts[1], true);
                    updateMergedPlotSurface(cityBuild, parts[0], parts[1], true);
                }
            }
        }
        // Listings are re-keyed by new random IDs here. Anything holding an auction ID from before
        // a reload will no longer find its entry.
        ConfigurationSection ahSec = getConfig().getConfigurationSection("auctionhouse");
        if(ahSec != null) {
            for(String key : ahSec.getKeys(false)) {
                try {
                    UUID sellerUUID = UUID.fromString(Objects.requireNonNull(getConfig().getString("auctionhouse." + key + ".sellerUUID")));
                    String sellerName = getConfig().getString("auctionhouse." + key + ".sellerName");
                    double price = getConfig().getDouble("auctionhouse." + key + ".price");
                    ItemStack item = getConfig().getItemStack("auctionhouse." + key + ".item");
                    if (item != null && sellerName != null) {
                        AuctionItem auc = new AuctionItem(sellerUUID, sellerName, item, price);
                        auctionHouse.put(auc.getAuctionId(), auc);
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    private void ensureCityBuildWorld() {
        // The world is created or loaded only once. An already loaded world is kept as is.
        if (Bukkit.getWorld("CityBuild") != null) return;

        new File(Bukkit.getWorldContainer(), "CityBuild");
        WorldCreator creator = new WorldCreator("CityBuild");
        creator.generator(getDefaultWorldGenerator("CityBuild", null));
        World world = creator.createWorld();
        if (world != null) {
            // A default spawn is set only when no spawn is configured, so a configured spawn is
            // left untouched.
            if (getConfig().getLocation("spawn") == null) {
                world.setSpawnLocation(0, 65, 0);
            }
            getLogger().info("Gespeicherte CityBuild-Welt wurde geladen.");
        }
    }

    private void ensureFarmWorlds() {
        // A missing world is created, or loaded from disk if its folder exists. Worlds that are
        // already loaded are left alone.
        if (Bukkit.getWorld("Farmwelt") == null) {
            WorldCreator creator = new WorldCreator("Farmwelt");
            creator.createWorld();
        }
        if (Bukkit.getWorld("Farmwelt_nether") == null) {
            WorldCreator creator = new WorldCreator("Farmwelt_nether");
            creator.environment(World.Environment.NETHER);
            creator.createWorld();
        }
        if (Bukkit.getWorld("Farmwelt_the_end") == null) {
            WorldCreator creator = new WorldCreator("Farmwelt_the_end");
            creator.environment(World.Environment.THE_END);
            creator.createWorld();
        }
    }

    private void startClearLagTask() {
        // 20 ticks × 60 × 10 = 12000 ticks, which is 10 minutes. The first run is also delayed by
        // that full interval.
        Bukkit.getScheduler().runTaskTimer(this, this::startClearLagCountdown, 20L * 60L * 10L, 20L * 60L * 10L);
    }

    private void startClearLagCountdown() {
        // A one-element array lets the lambda decrement the counter, since a captured local must
        // be effectively final.
        final int[] secondsLeft = {5};
        // This timer ticks every second from now. It shows 5, 4, 3, 2, 1 at ticks 0 to 80 and
        // clears at tick 100.
        BukkitTask countdownTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (secondsLeft[0] > 0) {
                sendClearLagMessage(secondsLeft[0]);
                secondsLeft[0]--;
                return;
            }
            clearFarmWorldEntities();
            sendClearLagMessage(0);
        }, 0L, 20L);
        // The cancel fires at tick 120 (6 s), which ends the countdown timer.
        Bukkit.getScheduler().runTaskLater(this, countdownTask::cancel, 20L * 6L);
    }

    private void sendClearLagMessage(int seconds) {
        String message;
        if (seconds > 0) {
            message = "\u00a78\u2503 \u00a74\u00a7l\u26a0 \u00a7cCLEARLAG \u00a78\u00bb \u00a77In \u00a77\u00a7l" + seconds
                    + " \u00a77Sekunden werden alle \u00a7cfeindlichen Mobs \u00a77und auf dem \u00a7cBoden liegenden Items \u00a77gel\u00f6scht.";
        } else {
            message = "\u00a78\u2503 \u00a7a\u00a7l\u2713 \u00a7cCLEARLAG \u00a78\u00bb \u00a77Alle \u00a7cfeindlichen Mobs \u00a77und auf dem \u00a7cBoden liegenden Items \u00a77wurden gel\u00f6scht!";
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only players currently in one of the three farm worlds see the countdown.
            if (isFarmWorld(player.getWorld())) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Null-safe, so it can be given a world that may not be loaded.
     */
    private boolean isFarmWorld(World world) {
        if (world == null) return false;
        String name = world.getName();
        return "Farmwelt".equals(name) || "Farmwelt_nether".equals(name) || "Farmwelt_the_end".equals(name);
    }

    private void clearFarmWorldEntities() {
        int removedEntities = 0;
        for (String worldName : Arrays.asList("Farmwelt", "Farmwelt_nether", "Farmwelt_the_end")) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;

            for (Entity entity : world.getEntities()) {
                // Only dropped items and hostile mobs are removed. Animals, players and other
                // entities stay, and the count covers both removed kinds.
                if (entity instanceof Item || entity instanceof Monster) {
                    entity.remove();
                    removedEntities++;
                }
            }
        }

        getLogger().info("ClearLag abgeschlossen: " + removedEntities + " feindliche Mobs/Items in den Farmwelten entfernt.");
    }

    private void startFarmWorldResetTask() {
        // The check runs once a minute (1200 ticks), starting 1 second after enable. That is
        // fine-grained enough to hit the 23:59 minute while the server is running.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            LocalDateTime now = LocalDateTime.now();
            YearMonth month = YearMonth.from(now);
            // Reset once per month, at 23:59 on the last day of the month
            if (now.getDayOfMonth() != month.lengthOfMonth() || now.getHour() != 23 || now.getMinute() != 59) return;
            // The month is stored in YearMonth's yyyy-MM form. A matching value blocks a second
            // reset in the same minute or after a restart within it.
            if (month.toString().equals(lastFarmWorldResetMonth)) return;

            resetFarmWorlds();
            // The month is persisted at once so that a restart does not trigger the reset again.
            lastFarmWorldResetMonth = month.toString();
            getConfig().set("last_farm_reset_month", lastFarmWorldResetMonth);
            saveConfig();
        }, 20L, 20L * 60L);
    }

    private void resetFarmWorlds() {
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            String worldName = player.getWorld().getName();
            if (worldName.equals("Farmwelt") || worldName.equals("Farmwelt_nether") || worldName.equals("Farmwelt_the_end")) {
                // Players must leave a farm world before it is unloaded, because Bukkit refuses to
                // unload a world with players in it. The fallback order is the configured spawn,
                // then the CityBuild spawn, then the first loaded world.
                Location spawn = getConfig().getLocation("spawn");
                if (spawn == null) {
                    World city = Bukkit.getWorld("CityBuild");
                    spawn = city != null ? city.getSpawnLocation() : Bukkit.getWorlds().get(0).getSpawnLocation();
                }
                player.teleport(spawn);
                player.sendMessage("\u00a78\u2503 \u00a76CityBuild \u00a78\u00bb \u00a77\u00a7eDie Farmwelten werden gerade monatlich zur\u00fcckgesetzt.");
            }
        }

        // These calls run only after the teleports above, so the worlds are empty when unloaded.
        resetSingleFarmWorld("Farmwelt", World.Environment.NORMAL);
        resetSingleFarmWorld("Farmwelt_nether", World.Environment.NETHER);
        resetSingleFarmWorld("Farmwelt_the_end", World.Environment.THE_END);
        getLogger().info("Monatlicher Reset der Farmwelt, des Farmwelt-Nether und des Farmwelt-End abgeschlossen.");
    }

    private void resetSingleFarmWorld(String worldName, World.Environment environment) {
        World old = Bukkit.getWorld(worldName);
        if (old != null) {
            // The world is unloaded without saving, since its folder is deleted right after.
            Bukkit.unloadWorld(old, false);
        }
        File folder = new File(Bukkit.getWorldContainer(), worldName);
        // The folder is deleted before createWorld, so the creator generates new terrain instead
        // of loading the old chunks.
        deleteDirectory(folder);
        WorldCreator creator = new WorldCreator(worldName);
        creator.environment(environment);
        creator.createWorld();
    }

    /**
     * Deletion is depth-first because File.delete only removes empty directories. A failure is
     * logged and the walk goes on, so a partly deleted folder is possible.
     */
    private void deleteDirectory(File file) {
        if (!file.exists()) return;
        // listFiles returns null for plain files, which then fall straight through to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        if (!file.delete()) {
            getLogger().warning("Konnte Datei/Ordner beim Welt-Reset nicht l\u00f6schen: " + file.getAbsolutePath());
        }
    }

}
