package com.tornerio.citybuild;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Plugin entry point; it is also its own event listener and the executor for every command bound
 * in onEnable.
 */
public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    private static final String FARM_WORLD = "Farmwelt";
    private static final String FARM_NETHER = "Farmwelt_nether";
    private static final String FARM_END = "Farmwelt_the_end";
    /**
     * 20 ticks per second times 60 times 10 gives 12000 ticks, a run every ten minutes at full
     * tick rate.
     */
    private static final long CLEAR_LAG_INTERVAL_TICKS = 20L * 60L * 10L;
    /**
     * 100 ticks is five seconds of warning before each clear.
     */
    private static final long CLEAR_LAG_COUNTDOWN_TICKS = 100L;

    private final Map<String, UUID> plots = new HashMap<>();
    private final Map<UUID, Integer> claimCounts = new HashMap<>();
    private final Map<String, Map<String, Boolean>> plotFlags = new HashMap<>();
    private final Map<String, Set<UUID>> addedPlayers = new HashMap<>();
    private final Map<String, Map<UUID, Long>> trustedPlayers = new HashMap<>();
    private final Map<String, PlotWarp> plotWarps = new HashMap<>();
    private final Map<UUID, String> lastEnteredPlot = new HashMap<>();
    private final Map<UUID, Boolean> forcedNoFlyOnPlot = new HashMap<>();
    private final Set<String> mergedPlotConnections = new HashSet<>();

    private final Map<UUID, Map<String, Integer>> jobLevels = new HashMap<>();
    private final Map<UUID, Map<String, Double>> jobXp = new HashMap<>();
    private final Map<UUID, Map<String, ItemStack[]>> jobBackpacks = new HashMap<>();
    private final Map<UUID, Long> enderChestDataVersion = new HashMap<>();
    private String lastFarmWorldResetMonth = "";
    private final Map<UUID, Double> playerCoins = new HashMap<>();
    private final Map<UUID, String> playerRanks = new HashMap<>();
    private final Map<UUID, Long> premiumExpirations = new HashMap<>();

    private final Map<UUID, Boolean> hasUsedTestRank = new HashMap<>();

    private final Map<UUID, String> selectedTitles = new HashMap<>();
    private final Map<UUID, ArmorStand[]> overheadDisplays = new HashMap<>();

    private static final String TITLE_NONE = "none";
    private static final String TITLE_JOBS_MEISTER = "jobs_meister";
    private static final String TITLE_PROFI = "profi";
    private static final String TITLE_PRINCE = "prince";
    private static final String TITLE_PRINCESS = "princess";

    /**
     * Insertion order is kept, so listings come out in the order they were created.
     */
    private final Map<UUID, AuctionItem> auctionHouse = new LinkedHashMap<>();

    private final Map<UUID, Boolean> tpaEnabled = new HashMap<>();
    private final Map<UUID, Boolean> msgEnabled = new HashMap<>();
    private final Map<UUID, TeleportRequest> pendingTeleportRequests = new HashMap<>();
    private final Map<UUID, UUID> lastMessagedPlayer = new HashMap<>();

    private final Map<UUID, Map<String, Integer>> activatedCrateKeys = new HashMap<>();

    private final Map<UUID, Long> repairCooldowns = new HashMap<>();
    private final Map<UUID, Long> anvilCooldowns = new HashMap<>();
    private final Map<UUID, Long> signCooldowns = new HashMap<>();
    private final Map<UUID, Long> feedCooldowns = new HashMap<>();
    private final Map<UUID, BanEntry> activeBans = new HashMap<>();
    private final Map<UUID, MuteEntry> activeMutes = new HashMap<>();
    private final Map<UUID, UUID> pendingBanTargets = new HashMap<>();
    private boolean chatOpen = true;
    private final Set<UUID> activeCrateAnimations = new HashSet<>();

    private final Map<String, Long> activeBoosters = new HashMap<>();

    private final Map<UUID, Long> flyPassExpirations = new HashMap<>();

    private NamespacedKey boosterTypeData;
    private NamespacedKey flyPassData;

    /**
     * 30 minutes in milliseconds, 1800000.
     */
    private static final long BOOSTER_DURATION_MS = 1000L * 60L * 30L;
    private static final double BOOSTER_PRICE = 10000.0D;
    private static final double JOB_XP_PER_LEVEL = 500.0D;
    /**
     * At 500 XP per level, the level cap corresponds to 50000000 XP in total.
     */
    private static final int MAX_JOB_LEVEL = 100000;
    private static final double PLOT_PRICE = 25000.0D;
    /**
     * Four hours in milliseconds, 14400000.
     */
    private static final long PLOT_TRUST_DURATION_MS = 1000L * 60L * 60L * 4L;

    /**
     * Premium players get twice the plot and auction limits of regular players.
     */
    private static final int PLAYER_MAX_PLOTS = 5;
    private static final int PREMIUM_MAX_PLOTS = 10;
    private static final int PLAYER_MAX_AUCTIONS = 5;
    private static final int PREMIUM_MAX_AUCTIONS = 10;
    /**
     * Read as fractions of 1, 0.0025 is 0.25 percent, about one hit in 400 rolls; the key chances
     * below come to about 1 in 667, 1 in 833 and 1 in 1250.
     */
    private static final double RARE_COIN_CHANCE = 0.0025D;
    private static final double BEGINNER_KEY_CHANCE = 0.0015D;
    private static final double ULTRA_KEY_CHANCE = 0.0012D;
    private static final double MYSTICAL_KEY_CHANCE = 0.0008D;
    private NamespacedKey crateKeyData;
    private NamespacedKey coinVoucherData;
    private NamespacedKey specialItemData;

    /**
     * Colours use legacy section-sign formatting codes.
     */
    private static final String PREFIX = "§8┃ §6CityBuild §8» §7";
    private static final DecimalFormat MONEY_FORMAT;
    private static final String BOOSTER_TITLE = "§8✦ §6Booster §8✦";

    private static final String BACKPACK_SELECTION_TITLE = "§8✦ §6Job-Rucksäcke §8✦";

    private static final String TRASH_TITLE = "§8✦ §cTrash §8✦";

    static {
        // German money format: '.' groups thousands, ',' separates decimals
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.GERMANY);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        // The pattern always shows two decimals, so 1234567.5 prints as 1.234.567,50 and 0 as
        // 0,00.
        MONEY_FORMAT = new DecimalFormat("#,##0.00", symbols);
    }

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

        private final UUID auctionId;

        private final UUID sellerUUID;

        private final String sellerName;

        private final ItemStack item;

        private final double price;

        public AuctionItem(UUID sellerUUID, String sellerName, ItemStack item, double price) {
            // A fresh random id per listing keeps two listings of the same item by the same seller
            // apart.
            this.auctionId = UUID.randomUUID();
            this.sellerUUID = sellerUUID;
            this.sellerName = sellerName;
            this.item = item;
            this.price = price;
        }

        public UUID getAuctionId() {
            return this.auctionId;
        }

        public UUID getSellerUUID() {
            return this.sellerUUID;
        }

        public String getSellerName() {
            return this.sellerName;
        }

        public ItemStack getItem() {
            return this.item;
        }

        public double getPrice() {
            return this.price;
        }
    }

    private static class TeleportRequest {
        private final UUID requester;
        private final boolean teleportHere;
        private final long createdAt;

        private TeleportRequest(UUID requester, boolean teleportHere) {
            this.requester = requester;
            this.teleportHere = teleportHere;
            // Creation time is taken from the wall clock in milliseconds, so request age is
            // measured against System.currentTimeMillis.
            this.createdAt = System.currentTimeMillis();
        }
    }

    private static class BanEntry {
        private final UUID target;
        private final String targetName;
        private final UUID staff;
        private final String staffName;
        private final String staffRank;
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

    public static class CityBuildChunkGenerator extends ChunkGenerator {

        private static final int PLOT_SIZE = 30;

        private static final int ROAD_SIZE = 5;

        private static final int GRID_SIZE = PLOT_SIZE + ROAD_SIZE;

        private static final int SURFACE_Y = 64;

        /**
         * All vanilla generation stages are turned off, so generateNoise alone decides the
         * terrain: flat plots, roads and borders only.
         */
        @Override
        public boolean shouldGenerateNoise() {
            return false;
        }

        @Override
        public boolean shouldGenerateSurface() {
            return false;
        }

        @Override
        public boolean shouldGenerateCaves() {
            return false;
        }

        @Override
        public boolean shouldGenerateDecorations() {
            return false;
        }

        @Override
        public boolean shouldGenerateMobs() {
            return false;
        }

        @Override
        public boolean shouldGenerateStructures() {
            return false;
        }

        @Override
        public void generateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunk) {

            int minY = chunk.getMinHeight();

            // The surface sits at y 64 unless the world's build height is lower, in which case it
            // drops to the top layer.
            int maxY = Math.min(chunk.getMaxHeight() - 1, SURFACE_Y);

            for (int localX = 0; localX < 16; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {

                    // Bottom layer is bedrock, the layers above it up to maxY - 1 are stone, and
                    // the surface block goes at maxY.
                    chunk.setBlock(localX, minY, localZ, Material.BEDROCK);

                    for (int y = minY + 1; y < maxY; y++) {
                        chunk.setBlock(localX, y, localZ, Material.STONE);
                    }

                    int worldX = chunkX * 16 + localX;
                    int worldZ = chunkZ * 16 + localZ;

                    // floorMod keeps negative coordinates in 0..34, so the grid repeats across the
                    // origin; with % a worldX of -1 would give -1 instead of 34 and be drawn as
                    // plot instead of road.
                    int relX = Math.floorMod(worldX, GRID_SIZE);
                    int relZ = Math.floorMod(worldZ, GRID_SIZE);

                    // each grid cell is a plot followed by a road strip on both axes
                    boolean road = relX >= PLOT_SIZE || relZ >= PLOT_SIZE;

                    if (road) {

                        chunk.setBlock(localX, maxY, localZ, Material.BIRCH_PLANKS);
                    } else {

                        chunk.setBlock(localX, maxY, localZ, Material.GRASS_BLOCK);

                        // slab border along the plot edge
                        if (relX == 0 || relX == PLOT_SIZE - 1 || relZ == 0 || relZ == PLOT_SIZE - 1) {
                            // Clamped so the slab stays inside the world height; if maxY is
                            // already the top layer, the slab replaces the grass block.
                            chunk.setBlock(localX, Math.min(maxY + 1, chunk.getMaxHeight() - 1), localZ, Material.OAK_SLAB);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();

        getServer().getPluginManager().registerEvents(this, this);

        crateKeyData = new NamespacedKey(this, "crate_key");
        coinVoucherData = new NamespacedKey(this, "coin_voucher");
        specialItemData = new NamespacedKey(this, "special_item");
        boosterTypeData = new NamespacedKey(this, "booster_type");
        flyPassData = new NamespacedKey(this, "fly_pass_minutes");

        // getCommand returns null when the command is not declared in plugin.yml; requireNonNull
        // makes enabling fail right away instead of leaving that command without a handler.
        Objects.requireNonNull(getCommand("pwelt")).setExecutor(this);
        Objects.requireNonNull(getCommand("spawn")).setExecutor(this);
        Objects.requireNonNull(getCommand("setspawn")).setExecutor(this);

        Objects.requireNonNull(getCommand("p")).setExecutor(this);
        Objects.requireNonNull(getCommand("fly")).setExecutor(this);
        Objects.requireNonNull(getCommand("jobs")).setExecutor(this);
        Objects.requireNonNull(getCommand("auktion")).setExecutor(this);

        Objects.requireNonNull(getCommand("setrang")).setExecutor(this);
        Objects.requireNonNull(getCommand("rang")).setExecutor(this);
        Objects.requireNonNull(getCommand("handelschat")).setExecutor(this);

        Objects.requireNonNull(getCommand("farmwelt")).setExecutor(this);

        Objects.requireNonNull(getCommand("tpa")).setExecutor(this);
        Objects.requireNonNull(getCommand("tpahere")).setExecutor(this);
        Objects.requireNonNull(getCommand("tpaccept")).setExecutor(this);
        Objects.requireNonNull(getCommand("tpdeny")).setExecutor(this);
        Objects.requireNonNull(getCommand("tpatoggle")).setExecutor(this);

        Objects.requireNonNull(getCommand("msg")).setExecutor(this);
        Objects.requireNonNull(getCommand("r")).setExecutor(this);
        Objects.requireNonNull(getCommand("msgtoggle")).setExecutor(this);

        Objects.requireNonNull(getCommand("crate")).setExecutor(this);
        Objects.requireNonNull(getCommand("pay")).setExecutor(this);
        Objects.requireNonNull(getCommand("repair")).setExecutor(this);
        Objects.requireNonNull(getCommand("reparieren")).setExecutor(this);
        Objects.requireNonNull(getCommand("anvil")).setExecutor(this);
        Objects.requireNonNull(getCommand("wb")).setExecutor(this);
        Objects.requireNonNull(getCommand("werkbank")).setExecutor(this);
        Objects.requireNonNull(getCommand("glow")).setExecutor(this);
        Objects.requireNonNull(getCommand("ec")).setExecutor(this);
        Objects.requireNonNull(getCommand("enderchest")).setExecutor(this);
        Objects.requireNonNull(getCommand("rucksack")).setExecutor(this);
        Objects.requireNonNull(getCommand("trash")).setExecutor(this);

        Objects.requireNonNull(getCommand("booster")).setExecutor(this);
        Objects.requireNonNull(getCommand("farbcodes")).setExecutor(this);
        Objects.requireNonNull(getCommand("titel")).setExecutor(this);
        Objects.requireNonNull(getCommand("sign")).setExecutor(this);
        Objects.requireNonNull(getCommand("feed")).setExecutor(this);
        Objects.requireNonNull(getCommand("chat")).setExecutor(this);
        Objects.requireNonNull(getCommand("mute")).setExecutor(this);
        Objects.requireNonNull(getCommand("unmute")).setExecutor(this);
        Objects.requireNonNull(getCommand("ban")).setExecutor(this);
        Objects.requireNonNull(getCommand("unban")).setExecutor(this);

        ensureCityBuildWorld();

        loadAllData();

        ensureFarmWorlds();

        startFarmWorldResetTask();

        startClearLagTask();

        // Periods in ticks: 600 is every 30 seconds and 100 is every 5 seconds; a delay of 0
        // starts each task on the next tick.
        Bukkit.getScheduler().runTaskTimer(this, this::checkTrustedPlayers, 0L, 20L * 30L);
        Bukkit.getScheduler().runTaskTimer(this, this::checkPremiumExpirations, 0L, 20L * 5L);
        Bukkit.getScheduler().runTaskTimer(this, this::updateAllScoreboards, 0L, 20L);
        // Overhead displays are refreshed every 2 ticks, ten times a second, the most frequent of
        // these tasks.
        Bukkit.getScheduler().runTaskTimer(this, this::updateAllOverheadDisplays, 0L, 2L);
        Bukkit.getScheduler().runTaskTimer(this, this::updateSpecialItemEffects, 0L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, this::updateBoosters, 0L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, this::updateFlyPasses, 0L, 20L);

        getLogger().info("CityBuildPlugin erfolgreich aktiviert & geladen!");
    }

    @Override
    public void onDisable() {
        // Displays are cleared for every player still online before the data is saved.
        for (Player p : Bukkit.getOnlinePlayers()) {
            removeOverheadDisplay(p);
        }
        saveAllData();
    }

}
