package com.tornerio.citybuild;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.jetbrains.annotations.NotNull;

public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    private static final String FARM_WORLD = "Farmwelt";
    private static final String FARM_NETHER = "Farmwelt_nether";
    private static final String FARM_END = "Farmwelt_the_end";
    /**
     * 20 ticks per second times 60 seconds times 10 minutes gives 12,000 ticks, the gap between
     * clear-lag runs.
     */
    private static final long CLEAR_LAG_INTERVAL_TICKS = 20L * 60L * 10L;
    /**
     * 100 ticks are the five seconds of countdown that startClearLagCountdown announces before it
     * clears.
     */
    private static final long CLEAR_LAG_COUNTDOWN_TICKS = 100L;
    /**
     * Maps a plot key such as "2,-1" to its owner; a key with no entry is unclaimed, and most plot
     * checks test containsKey before they read the owner.
     */
    private final Map<String, UUID> plots = new HashMap<>();
    /**
     * Number of plots each player owns, used for the plot limit and for the rule that a player
     * with a count of 0 claims for free; entries are removed rather than set to 0 when a player
     * gives up their last plot.
     */
    private final Map<UUID, Integer> claimCounts = new HashMap<>();
    /**
     * Per-plot flag values by name; a flag that was never toggled has no entry, and each reader
     * supplies the default itself: mob_spawn true, mob_damage false, entry true, fly true.
     */
    private final Map<String, Map<String, Boolean>> plotFlags = new HashMap<>();
    /**
     * Permanent plot members; hasPlotAccess lets them build, and they pass the members-only entry
     * flag.
     */
    private final Map<String, Set<UUID>> addedPlayers = new HashMap<>();
    /**
     * Temporary build rights as plot key to player to expiry time in ms; a right counts only while
     * its expiry is in the future, checkTrustedPlayers removes lapsed ones, and a plot's whole map
     * is dropped when its owner quits.
     */
    private final Map<String, Map<UUID, Long>> trustedPlayers = new HashMap<>();
    /**
     * At most one public warp per plot, keyed by the plot key, so setting a new warp replaces the
     * old one.
     */
    private final Map<String, PlotWarp> plotWarps = new HashMap<>();
    /**
     * The claimed plot whose entry message a player last saw, so walking around inside one plot
     * does not repeat it; cleared when the player's position maps to no plot key.
     */
    private final Map<UUID, String> lastEnteredPlot = new HashMap<>();
    /**
     * Marks players whose flight a plot's fly flag switched off, so that stepping off that plot
     * gives flight back only to them.
     */
    private final Map<UUID, Boolean> forcedNoFlyOnPlot = new HashMap<>();
    /**
     * Merged plot pairs stored as "a|b" with the smaller key first by string order, built by
     * normalizePlotConnection so that either order of the same pair finds one entry.
     */
    private final Set<String> mergedPlotConnections = new HashSet<>();

    /**
     * Job level per player and job name; a missing job reads as level 0 through getJobLevel.
     */
    private final Map<UUID, Map<String, Integer>> jobLevels = new HashMap<>();
    /**
     * XP inside the current level, kept below JOB_XP_PER_LEVEL by addJobProgress, which moves each
     * full 500 into a level.
     */
    private final Map<UUID, Map<String, Double>> jobXp = new HashMap<>();
    /**
     * One 27-slot array per player and job; getBackpackContents hands out the live array, so
     * writes into it change the stored backpack directly.
     */
    private final Map<UUID, Map<String, ItemStack[]>> jobBackpacks = new HashMap<>();
    private final Map<UUID, Long> enderChestDataVersion = new HashMap<>();
    /**
     * YearMonth text of the month whose farm reset already ran, so the reset task runs at most
     * once per month even across restarts; empty until the first reset.
     */
    private String lastFarmWorldResetMonth = "";

    /**
     * Coin balances; a player with no entry is treated as new on join and gets the starting
     * balance.
     */
    private final Map<UUID, Double> playerCoins = new HashMap<>();
    /**
     * Stored rank name; readers default a missing entry to "Spieler" and compare
     * case-insensitively.
     */
    private final Map<UUID, String> playerRanks = new HashMap<>();
    /**
     * Expiry in ms for time-limited Premium; a Premium or team rank with no entry here is lasting,
     * which the rank shop checks before selling.
     */
    private final Map<UUID, Long> premiumExpirations = new HashMap<>();

    /**
     * Set once a player takes the free 30-day test rank, which the shop then refuses.
     */
    private final Map<UUID, Boolean> hasUsedTestRank = new HashMap<>();

    private final Map<UUID, String> selectedTitles = new HashMap<>();
    /**
     * Each player's title armor stand, held in a one-element array; updateAllOverheadDisplays
     * moves it or spawns a new one.
     */
    private final Map<UUID, ArmorStand[]> overheadDisplays = new HashMap<>();

    private static final String TITLE_NONE = "none";
    private static final String TITLE_JOBS_MEISTER = "jobs_meister";
    private static final String TITLE_PROFI = "profi";
    private static final String TITLE_PRINCE = "prince";
    private static final String TITLE_PRINCESS = "princess";
    /**
     * A LinkedHashMap so iteration runs in listing order, which the auction menu's page and slot
     * arithmetic depends on.
     */
    private final Map<UUID, AuctionItem> auctionHouse = new LinkedHashMap<>();

    /**
     * Whether a player accepts /tpa requests; a missing entry counts as true.
     */
    private final Map<UUID, Boolean> tpaEnabled = new HashMap<>();
    private final Map<UUID, Boolean> msgEnabled = new HashMap<>();

    /**
     * Keyed by the target, so a newer request to the same player replaces the older one.
     */
    private final Map<UUID, TeleportRequest> pendingTeleportRequests = new HashMap<>();
    /**
     * Keyed by the buyer, with the seller and plot key of that buyer's single open offer from
     * /p setowner, which /p accept takes up.
     */
    private final Map<UUID, Map.Entry<UUID, String>> pendingPlotSales = new HashMap<>();
    /**
     * Filled in both directions on each private message, so either side can answer with /r.
     */
    private final Map<UUID, UUID> lastMessagedPlayer = new HashMap<>();
    /**
     * Crate keys redeemed by right-click and waiting to be opened in /crate, as player to crate
     * type to count.
     */
    private final Map<UUID, Map<String, Integer>> activatedCrateKeys = new HashMap<>();
    /**
     * The four cooldown maps hold the time of last use; getCooldownRemaining compares against it,
     * and saveAllData does not write them, so they reset on restart.
     */
    private final Map<UUID, Long> repairCooldowns = new HashMap<>();
    private final Map<UUID, Long> anvilCooldowns = new HashMap<>();
    private final Map<UUID, Long> signCooldowns = new HashMap<>();
    private final Map<UUID, Long> feedCooldowns = new HashMap<>();
    /**
     * Bans by target; an expiresAt of 0 marks a permanent ban, both at load and at join.
     */
    private final Map<UUID, BanEntry> activeBans = new HashMap<>();
    private final Map<UUID, MuteEntry> activeMutes = new HashMap<>();

    /**
     * Remembers which player a staff member chose with /ban until they pick a duration in the ban
     * menu or cancel.
     */
    private final Map<UUID, UUID> pendingBanTargets = new HashMap<>();
    private boolean chatOpen = true;
    /**
     * Players whose crate animation is running, so a second crate click waits until the first
     * finishes.
     */
    private final Set<UUID> activeCrateAnimations = new HashSet<>();
    /**
     * Server-wide boosters as type to expiry time; one booster of a type covers everyone and
     * expired entries are purged by isBoosterActive and updateBoosters.
     */
    private final Map<String, Long> activeBoosters = new HashMap<>();

    /**
     * Fly pass expiry per player; using another pass keeps whichever expiry is later.
     */
    private final Map<UUID, Long> flyPassExpirations = new HashMap<>();

    /**
     * The namespaced keys are created in onEnable and tag items in their persistent data
     * container, which is how vouchers, passes, keys and special items are recognised later.
     */
    private NamespacedKey boosterTypeData;
    private NamespacedKey flyPassData;

    /**
     * 1000 ms times 60 times 30 gives 1,800,000 ms, half an hour.
     */
    private static final long BOOSTER_DURATION_MS = 1000L * 60L * 30L;
    private static final double BOOSTER_PRICE = 10000.0D;
    private static final double JOB_XP_PER_LEVEL = 500.0D;
    private static final int MAX_JOB_LEVEL = 100000;
    private static final double PLOT_PRICE = 25000.0D;
    /**
     * 1000 ms times 60 times 60 times 4 gives 14,400,000 ms, four hours of trust.
     */
    private static final long PLOT_TRUST_DURATION_MS = 1000L * 60L * 60L * 4L;

    private static final int PLAYER_MAX_PLOTS = 5;
    private static final int PREMIUM_MAX_PLOTS = 10;
    private static final int PLAYER_MAX_AUCTIONS = 5;
    private static final int PREMIUM_MAX_AUCTIONS = 10;
    /**
     * Chances are per job action: 0.0025 is a 0.25% roll for a rare coin bonus in
     * addAddJobProgress's caller loop; the key chances apply only inside the level bands of
     * giveRareJobCrateKey.
     */
    private static final double RARE_COIN_CHANCE = 0.0025D;
    private static final double BEGINNER_KEY_CHANCE = 0.0015D;
    private static final double ULTRA_KEY_CHANCE = 0.0012D;
    private static final double MYSTICAL_KEY_CHANCE = 0.0008D;
    private NamespacedKey crateKeyData;
    private NamespacedKey coinVoucherData;
    private NamespacedKey specialItemData;

    private static final String PREFIX = "§8┃ §6CityBuild §8» §7";
    /**
     * Used for every coin amount shown, so 1234567.5 prints as "1.234.567,50".
     */
    private static final DecimalFormat MONEY_FORMAT;
    private static final String BOOSTER_TITLE = "§8✦ §6Booster §8✦";

    private static final String BACKPACK_SELECTION_TITLE = "§8✦ §6Job-Rucksäcke §8✦";

    private static final String TRASH_TITLE = "§8✦ §cTrash §8✦";

    static {
        // German money format: '.' groups thousands, ',' separates decimals
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.GERMANY);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        MONEY_FORMAT = new DecimalFormat("#,##0.00", symbols);
    }

    /**
     * Immutable record of a plot's public warp: its plot key, shown name, category id ("shop",
     * "weizen" or "fishing") and the exact teleport location.
     */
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

    /**
     * One listing in the auction house, holding its own copy of the item taken from the seller's
     * hand.
     */
    public static class AuctionItem {

        private final UUID auctionId;

        private final UUID sellerUUID;

        private final String sellerName;

        private final ItemStack item;

        private final double price;

        public AuctionItem(UUID sellerUUID, String sellerName, ItemStack item, double price) {
            // A fresh random id is made on every construction, also when loadAllData rebuilds
            // listings, so ids are not kept across restarts.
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

    /**
     * An open /tpa or /tpahere request; teleportHere true means the accepting player travels to
     * the requester, false the other way round.
     */
    private static class TeleportRequest {
        private final UUID requester;
        private final boolean teleportHere;
        private final long createdAt;

        private TeleportRequest(UUID requester, boolean teleportHere) {
            this.requester = requester;
            this.teleportHere = teleportHere;
            this.createdAt = System.currentTimeMillis();
        }
    }

    /**
     * A ban as stored and shown in the kick screen; expiresAt 0 means permanent, and staffRank
     * picks the label in buildBanMessage.
     */
    private static class BanEntry {
        private final UUID target;
        private final String targetName;
        private final UUID staff;
        private final String staffName;
        private final String staffRank;
        private final long expiresAt;
        private final String durationText;

        private BanEntry(UUID target, String targetName, UUID staff, String staffName,
                         String staffRank, long expiresAt, String durationText) {
            this.target = target;
            this.targetName = targetName;
            this.staff = staff;
            this.staffName = staffName;
            this.staffRank = staffRank;
            this.expiresAt = expiresAt;
            this.durationText = durationText;
        }
    }

    /**
     * A timed mute; isMuted removes it lazily once expiresAt has passed.
     */
    private static class MuteEntry {
        private final UUID target;
        private final String targetName;
        private final UUID staff;
        private final String staffName;
        private final long expiresAt;
        private final String durationText;

        private MuteEntry(UUID target, String targetName, UUID staff, String staffName,
                          long expiresAt, String durationText) {
            this.target = target;
            this.targetName = targetName;
            this.staff = staff;
            this.staffName = staffName;
            this.expiresAt = expiresAt;
            this.durationText = durationText;
        }
    }

    /**
     * Generates the CityBuild world: every vanilla generation step is switched off, so
     * generateNoise alone shapes a flat grid of grass plots with slab borders separated by birch
     * plank roads.
     */
    public static class CityBuildChunkGenerator extends ChunkGenerator {

        private static final int PLOT_SIZE = 30;

        private static final int ROAD_SIZE = 5;

        /**
         * One grid cell is a 30-block plot plus a 5-block road, 35 blocks in all, the same 35 that
         * getPlotKeyAt, clearPlot and updatePlotBorder use.
         */
        private static final int GRID_SIZE = PLOT_SIZE + ROAD_SIZE;

        private static final int SURFACE_Y = 64;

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

            // The surface sits at Y 64 unless the world is lower, keeping it inside the chunk's
            // height range.
            int maxY = Math.min(chunk.getMaxHeight() - 1, SURFACE_Y);

            for (int localX = 0; localX < 16; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {

                    chunk.setBlock(localX, minY, localZ, Material.BEDROCK);

                    for (int y = minY + 1; y < maxY; y++) {
                        chunk.setBlock(localX, y, localZ, Material.STONE);
                    }

                    int worldX = chunkX * 16 + localX;
                    int worldZ = chunkZ * 16 + localZ;

                    // floorMod, unlike %, stays in 0 to 34 for negative coordinates, so the grid
                    // repeats seamlessly across the origin.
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
                            // The slab goes one block above the surface, at Y 65 normally, clamped
                            // to the top of the world; updatePlotBorder later repaints these same
                            // blocks.
                            chunk.setBlock(localX, Math.min(maxY + 1, chunk.getMaxHeight() - 1), localZ, Material.OAK_SLAB);
                        }
                    }
                }
            }
        }
    }
    private static final String CITYBUILD_WORLD = "CityBuild";
    private static final double BOOSTER_REWARD_AMOUNT = 30.0;

    private static final int FISHER_REWARD_ROD_LEVEL = 20;
    private static final int FISHER_SKILL_BEGINNER_LEVEL = 10;
    private static final int FISHER_SKILL_ULTRA_LEVEL = 50;
    private static final int FISHER_SKILL_MYSTICAL_LEVEL = 100;
    private static final int HUNTER_SPAWNER_LEVEL = 50;
    private static final int MINER_PICKAXE_LEVEL = 50;
    private static final int WOODCUTTER_AXE_LEVEL = 50;

    private static final int FLY_PASS_SMALL_MINUTES = 30;
    private static final int FLY_PASS_MEDIUM_MINUTES = 120;
    private static final int FLY_PASS_LARGE_MINUTES = 1440;
    private static final int COIN_VOUCHER_MIN = 20000;
    private static final int COIN_VOUCHER_MAX = 100000;

    private static final int LOOT_ROLL_LIMIT = 10000;

    private static final String CRATE_KEY_BEGINNER = "beginner";
    private static final String CRATE_KEY_ULTRA = "ultra";
    private static final String CRATE_KEY_MYSTICAL = "mystical";

    private static final String FLY_BOOSTER_TYPE = "fly";
    private static final String MINING_BOOSTER_TYPE = "mining";
    private static final String WOODCUTTER_BOOSTER_TYPE = "woodcutter";
    private static final String FISHING_BOOSTER_TYPE = "fishing";

    private static final String JOB_MINER = "Miner";
    private static final String JOB_HOLZFAELLER = "Holzfäller";
    private static final String JOB_FISCHER = "Fischer";
    private static final String JOB_JAEGER = "Jäger";

    private static final int CRATE_GUI_SIZE = 27;
    private static final int CRATE_GUI_SLOT_BEGINNER = 11;
    private static final int CRATE_GUI_SLOT_ULTRA = 13;
    private static final int CRATE_GUI_SLOT_MYSTICAL = 15;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        getServer().getPluginManager().registerEvents(this, this);

        crateKeyData = new NamespacedKey(this, "crate_key");
        coinVoucherData = new NamespacedKey(this, "coin_voucher");
        specialItemData = new NamespacedKey(this, "special_item");
        boosterTypeData = new NamespacedKey(this, "booster_type");
        flyPassData = new NamespacedKey(this, "fly_pass_minutes");

        // requireNonNull throws if a command is not declared for the plugin, which stops the
        // enable rather than leaving that command without an executor.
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

        // Creates or loads the CityBuild world first, because loadAllData looks it up by name to
        // redraw borders and merged roads and skips that drawing if the world is missing.
        ensureCityBuildWorld();

        loadAllData();

        ensureFarmWorlds();

        startFarmWorldResetTask();

        startClearLagTask();

        // Task periods in ticks: trust every 30 s (600), premium every 5 s (100), scoreboards,
        // special items, boosters and fly passes every second (20), and title stands every 2 ticks
        // so they follow players smoothly.
        Bukkit.getScheduler().runTaskTimer(this, this::checkTrustedPlayers, 0L, 20L * 30L);
        Bukkit.getScheduler().runTaskTimer(this, this::checkPremiumExpirations, 0L, 20L * 5L);
        Bukkit.getScheduler().runTaskTimer(this, this::updateAllScoreboards, 0L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, this::updateAllOverheadDisplays, 0L, 2L);
        Bukkit.getScheduler().runTaskTimer(this, this::updateSpecialItemEffects, 0L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, this::updateBoosters, 0L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, this::updateFlyPasses, 0L, 20L);

        getLogger().info("CityBuildPlugin erfolgreich aktiviert & geladen!");
    }

    @Override
    public void onDisable() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            removeOverheadDisplay(p);
        }
        saveAllData();
    }

    /**
     * Rewrites the persisted state from the in-memory maps and writes the file. Each section is
     * set to null before being filled, so entries gone from a map vanish from the file; expired
     * boosters, fly passes, mutes and timed bans are skipped. Most commands call this after each
     * change, so its cost grows with the number of players, plots and listings.
     */
    private void saveAllData() {
        // Clearing the whole players section also drops coin, rank and toggle data for UUIDs no
        // longer in any map.
        getConfig().set("players", null);
        for (Map.Entry<UUID, Double> entry : playerCoins.entrySet()) {
            getConfig().set("players." + entry.getKey() + ".coins", entry.getValue());
        }

        for (Map.Entry<UUID, String> entry : playerRanks.entrySet()) {
            getConfig().set("players." + entry.getKey() + ".rank", entry.getValue());
        }

        for (Map.Entry<UUID, Long> entry : premiumExpirations.entrySet()) {
            getConfig().set("players." + entry.getKey() + ".premium_expire", entry.getValue());
        }

        for (Map.Entry<UUID, Boolean> entry : hasUsedTestRank.entrySet()) {
            getConfig().set("players." + entry.getKey() + ".used_test", entry.getValue());
        }

        for (Map.Entry<UUID, String> entry : selectedTitles.entrySet()) {
            getConfig().set("players." + entry.getKey() + ".title", entry.getValue());
        }

        for (Map.Entry<UUID, Boolean> entry : tpaEnabled.entrySet()) {
            getConfig().set("players." + entry.getKey() + ".tpa_enabled", entry.getValue());
        }

        for (Map.Entry<UUID, Boolean> entry : msgEnabled.entrySet()) {
            getConfig().set("players." + entry.getKey() + ".msg_enabled", entry.getValue());
        }

        for (Map.Entry<UUID, Map<String, Integer>> entry : activatedCrateKeys.entrySet()) {
            for (Map.Entry<String, Integer> keyEntry : entry.getValue().entrySet()) {
                // Only counts still in the map are written; a key type whose count reached 0 was
                // removed by consumeActivatedCrateKey, so it disappears from the file.
                getConfig().set("players." + entry.getKey() + ".crate_keys." + keyEntry.getKey(), keyEntry.getValue());
            }
        }

        for (Map.Entry<UUID, Map<String, Integer>> entry : jobLevels.entrySet()) {
            for (Map.Entry<String, Integer> jobEntry : entry.getValue().entrySet()) {
                getConfig().set("jobs.levels." + entry.getKey() + "." + jobEntry.getKey(), jobEntry.getValue());
            }
        }

        for (Map.Entry<UUID, Map<String, Double>> entry : jobXp.entrySet()) {
            for (Map.Entry<String, Double> jobEntry : entry.getValue().entrySet()) {
                getConfig().set("jobs.xp." + entry.getKey() + "." + jobEntry.getKey(), jobEntry.getValue());
            }
        }

        getConfig().set("plots.owners", null);
        for (Map.Entry<String, UUID> entry : plots.entrySet()) {
            getConfig().set("plots.owners." + entry.getKey(), entry.getValue().toString());
        }

        getConfig().set("plots.claims", null);
        for (Map.Entry<UUID, Integer> entry : claimCounts.entrySet()) {
            getConfig().set("plots.claims." + entry.getKey(), entry.getValue());
        }
        // The merged set is written as a plain string list of "a|b" entries, which loadAllData
        // reads back with getStringList.
        getConfig().set("plots.merged", new ArrayList<>(mergedPlotConnections));

        // Sections cleared before rewriting lose entries that are no longer in their map; the job
        // sections above are not cleared, so keys from an earlier save stay in them.
        getConfig().set("plots.flags", null);
        for (Map.Entry<String, Map<String, Boolean>> entry : plotFlags.entrySet()) {
            for (Map.Entry<String, Boolean> flag : entry.getValue().entrySet()) {
                getConfig().set("plots.flags." + entry.getKey() + "." + flag.getKey(), flag.getValue());
            }
        }

        getConfig().set("plots.added_players", null);
        for (Map.Entry<String, Set<UUID>> entry : addedPlayers.entrySet()) {
            List<String> ids = new ArrayList<>();
            for (UUID uuid : entry.getValue()) {
                ids.add(uuid.toString());
            }
            getConfig().set("plots.added_players." + entry.getKey(), ids);
        }

        getConfig().set("plots.trusted_players", null);
        for (Map.Entry<String, Map<UUID, Long>> entry : trustedPlayers.entrySet()) {
            for (Map.Entry<UUID, Long> trusted : entry.getValue().entrySet()) {
                getConfig().set("plots.trusted_players." + entry.getKey() + "." + trusted.getKey(), trusted.getValue());
            }
        }

        getConfig().set("plots.warps", null);
        for (Map.Entry<String, PlotWarp> entry : plotWarps.entrySet()) {
            PlotWarp warp = entry.getValue();
            getConfig().set("plots.warps." + entry.getKey() + ".name", warp.name);
            getConfig().set("plots.warps." + entry.getKey() + ".category", warp.category);
            getConfig().set("plots.warps." + entry.getKey() + ".location", warp.location);
        }

        // Only non-empty slots are written, under their slot index, so an empty backpack leaves no
        // entry; loadAllData rebuilds a 27-slot array from the indices.
        getConfig().set("job_backpacks", null);
        for (Map.Entry<UUID, Map<String, ItemStack[]>> playerEntry : jobBackpacks.entrySet()) {
            for (Map.Entry<String, ItemStack[]> jobEntry : playerEntry.getValue().entrySet()) {
                ItemStack[] contents = jobEntry.getValue();
                for (int i = 0; i < contents.length; i++) {
                    ItemStack item = contents[i];
                    if (item != null && item.getType() != Material.AIR) {
                        getConfig().set("job_backpacks." + playerEntry.getKey() + "." + jobEntry.getKey() + "." + i, item);
                    }
                }
            }
        }

        getConfig().set("auctionhouse", null);
        // Listings are written under running numbers 0, 1, 2 in insertion order, so reloading them
        // keeps the auction page order.
        int auctionIndex = 0;
        for (AuctionItem auc : auctionHouse.values()) {
            getConfig().set("auctionhouse." + auctionIndex + ".id", auc.getAuctionId().toString());
            getConfig().set("auctionhouse." + auctionIndex + ".sellerUUID", auc.getSellerUUID().toString());
            getConfig().set("auctionhouse." + auctionIndex + ".sellerName", auc.getSellerName());
            getConfig().set("auctionhouse." + auctionIndex + ".price", auc.getPrice());
            getConfig().set("auctionhouse." + auctionIndex + ".item", auc.getItem());
            auctionIndex++;
        }

        getConfig().set("active_boosters", null);
        for (Map.Entry<String, Long> entry : activeBoosters.entrySet()) {
            if (entry.getValue() > System.currentTimeMillis()) {
                getConfig().set("active_boosters." + entry.getKey(), entry.getValue());
            }
        }

        getConfig().set("fly_passes", null);
        for (Map.Entry<UUID, Long> entry : flyPassExpirations.entrySet()) {
            if (entry.getValue() > System.currentTimeMillis()) {
                getConfig().set("fly_passes." + entry.getKey(), entry.getValue());
            }
        }

        // Stored so that /chat close survives a restart; loadAllData reads it back with true as
        // default.
        getConfig().set("chat_open", chatOpen);

        getConfig().set("mutes", null);
        for (MuteEntry mute : activeMutes.values()) {
            if (mute.expiresAt <= System.currentTimeMillis()) continue;

            String path = "mutes." + mute.target;
            getConfig().set(path + ".targetName", mute.targetName);
            getConfig().set(path + ".staff", mute.staff.toString());
            getConfig().set(path + ".staffName", mute.staffName);
            getConfig().set(path + ".expiresAt", mute.expiresAt);
            getConfig().set(path + ".duration", mute.durationText);
        }

        getConfig().set("bans", null);
        for (BanEntry ban : activeBans.values()) {
            // Keeps permanent bans (expiresAt 0) and timed bans that have not yet run out.
            if (ban.expiresAt != 0 && ban.expiresAt <= System.currentTimeMillis()) continue;

            String path = "bans." + ban.target;
            getConfig().set(path + ".targetName", ban.targetName);
            getConfig().set(path + ".staff", ban.staff.toString());
            getConfig().set(path + ".staffName", ban.staffName);
            getConfig().set(path + ".staffRank", ban.staffRank);
            getConfig().set(path + ".expiresAt", ban.expiresAt);
            getConfig().set(path + ".duration", ban.durationText);
        }

        saveConfig();
    }

    /**
     * Fills the maps from the config. Plots are read before merged connections and warps, because
     * both drop entries whose plots are no longer claimed. Sections wrapped in try skip a
     * malformed entry; in the players, jobs, plot owner and claim sections a key that is not a
     * UUID throws IllegalArgumentException out of the method.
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
                    // A mute that ran out while the server was down is not loaded at all.
                    if (expires <= System.currentTimeMillis()) continue;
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
                    // A missing staff value makes UUID.fromString fail, and the catch below skips
                    // that ban entirely.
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
                // Every player in the section gets explicit toggle entries, true when the file has
                // none.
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
                    ConfigurationSection playerBackpackSec = backpackSec.getConfigurationSection(uuidKey);
                    if (playerBackpackSec == null) continue;
                    for (String jobName : playerBackpackSec.getKeys(false)) {
                        ConfigurationSection jobBackpackSec = playerBackpackSec.getConfigurationSection(jobName);
                        if (jobBackpackSec == null) continue;
                        // Backpacks are always 27 slots; slot keys outside 0 to 26 are ignored,
                        // and a slot key that is not a number throws into the catch, which ends
                        // the load of that player's remaining backpacks.
                        ItemStack[] contents = new ItemStack[27];
                        for (String slotKey : jobBackpackSec.getKeys(false)) {
                            int slot = Integer.parseInt(slotKey);
                            if (slot >= 0 && slot < contents.length) {
                                contents[slot] = jobBackpackSec.getItemStack(slotKey);
                            }
                        }
                        jobBackpacks.computeIfAbsent(uuid, k -> new HashMap<>()).put(jobName, contents);
                    }
                } catch (Exception ignored) {}
            }
        }

        ConfigurationSection plotSec = getConfig().getConfigurationSection("plots.owners");
        if (plotSec != null) {
            for (String key : plotSec.getKeys(false)) {
                plots.put(key, UUID.fromString(getConfig().getString("plots.owners." + key)));
                // Borders are drawn here before merges are known, so merged edges come out as
                // slabs; they are redrawn with their gaps further down once the merged set is
                // loaded.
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
                if (!plots.containsKey(plotKey) || name == null || category == null || location == null) continue;
                plotWarps.put(plotKey, new PlotWarp(plotKey, name, category, location));
            }
        }

        // Redraws both plots of each merged pair and the grass over the road between them, since
        // merges are not part of the generated terrain and blocks changed elsewhere may need
        // repainting.
        World cityBuild = Bukkit.getWorld("CityBuild");
        if (cityBuild != null) {
            for (String connection : new HashSet<>(mergedPlotConnections)) {
                String[] parts = connection.split("\\|", 2);
                if (parts.length == 2) {
                    updatePlotBorder(cityBuild, parts[0], true);
                    updatePlotBorder(cityBuild, parts[1], true);
                    updateMergedPlotSurface(cityBuild, parts[0], parts[1], true);
                }
            }
        }
        ConfigurationSection ahSec = getConfig().getConfigurationSection("auctionhouse");
        if(ahSec != null) {
            for(String key : ahSec.getKeys(false)) {
                try {
                    // requireNonNull turns a missing seller UUID into an exception, which the
                    // catch uses to skip that listing.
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

    /**
     * Loads the CityBuild world, or creates it with this plugin's generator when its folder does
     * not exist yet, and puts the world spawn at 0, 65, 0 unless a spawn was saved with /setspawn.
     */
    private void ensureCityBuildWorld() {
        if (Bukkit.getWorld("CityBuild") != null) return;

        WorldCreator creator = new WorldCreator("CityBuild");
        creator.generator(getDefaultWorldGenerator("CityBuild", null));
        World world = creator.createWorld();
        if (world != null) {
            if (getConfig().getLocation("spawn") == null) {
                world.setSpawnLocation(0, 65, 0);
            }
            getLogger().info("Gespeicherte CityBuild-Welt wurde geladen.");
        }
    }

    /**
     * Loads or creates the three farm worlds with the default generator for their environment.
     */
    private void ensureFarmWorlds() {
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
        // The first run comes ten minutes after enable, then every ten minutes.
        Bukkit.getScheduler().runTaskTimer(this, this::startClearLagCountdown, CLEAR_LAG_INTERVAL_TICKS, CLEAR_LAG_INTERVAL_TICKS);
    }

    private void startClearLagCountdown() {
        // A one-element array lets the lambda count down, since a local variable captured by a
        // lambda cannot be reassigned.
        final int[] secondsLeft = {5};
        // Runs at ticks 0, 20, 40, 60 and 80 with 5, 4, 3, 2 and 1 seconds left, then at tick 100
        // clears the farm worlds and sends the done message.
        BukkitTask countdownTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (secondsLeft[0] > 0) {
                sendClearLagMessage(secondsLeft[0]);
                secondsLeft[0]--;
                return;
            }
            clearFarmWorldEntities();
            sendClearLagMessage(0);
        }, 0L, 20L);
        // The cancel fires at tick 110, after the clear at tick 100 and before the timer's run at
        // tick 120, which would clear and announce a second time; it ends the countdown timer.
        Bukkit.getScheduler().runTaskLater(this, countdownTask::cancel, CLEAR_LAG_COUNTDOWN_TICKS + 10L);
    }

    /**
     * Only players standing in one of the farm worlds receive the countdown and the done message;
     * 0 seconds selects the done text.
     */
    private void sendClearLagMessage(int seconds) {
        String message;
        if (seconds > 0) {
            message = "\u00a78\u2503 \u00a74\u00a7l\u26a0 \u00a7cCLEARLAG \u00a78\u00bb \u00a77In \u00a77\u00a7l" + seconds
                    + " \u00a77Sekunden werden alle \u00a7cfeindlichen Mobs \u00a77und auf dem \u00a7cBoden liegenden Items \u00a77gel\u00f6scht.";
        } else {
            message = "\u00a78\u2503 \u00a7a\u00a7l\u2713 \u00a7cCLEARLAG \u00a78\u00bb \u00a77Alle \u00a7cfeindlichen Mobs \u00a77und auf dem \u00a7cBoden liegenden Items \u00a77wurden gel\u00f6scht!";
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isFarmWorld(player.getWorld())) {
                player.sendMessage(message);
            }
        }
    }

    private boolean isFarmWorld(World world) {
        if (world == null) return false;
        String name = world.getName();
        return "Farmwelt".equals(name) || "Farmwelt_nether".equals(name) || "Farmwelt_the_end".equals(name);
    }

    /**
     * Removes dropped items and hostile Monster entities from the three farm worlds; passive
     * animals, villagers and other entities stay, and missing worlds are skipped.
     */
    private void clearFarmWorldEntities() {
        int removedEntities = 0;
        for (String worldName : Arrays.asList("Farmwelt", "Farmwelt_nether", "Farmwelt_the_end")) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;

            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item || entity instanceof Monster) {
                    entity.remove();
                    removedEntities++;
                }
            }
        }

        getLogger().info("ClearLag abgeschlossen: " + removedEntities + " feindliche Mobs/Items in den Farmwelten entfernt.");
    }

    private void startFarmWorldResetTask() {
        // Checks once a minute, starting one second after enable, so at least one check normally
        // falls inside the target minute.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            LocalDateTime now = LocalDateTime.now();
            YearMonth month = YearMonth.from(now);
            // Reset once per month, at 23:59 on the last day of the month
            if (now.getDayOfMonth() != month.lengthOfMonth() || now.getHour() != 23 || now.getMinute() != 59) return;
            // Guards against a second reset when two checks land in the same minute or the server
            // restarts inside it.
            if (month.toString().equals(lastFarmWorldResetMonth)) return;

            resetFarmWorlds();
            lastFarmWorldResetMonth = month.toString();
            // The month is written at once with saveConfig, so a restart within the same minute
            // does not reset the worlds again.
            getConfig().set("last_farm_reset_month", lastFarmWorldResetMonth);
            saveConfig();
        }, 20L, 20L * 60L);
    }

    /**
     * Moves every player out of the farm worlds first, since Bukkit will not unload a world that
     * still has players in it, then rebuilds the overworld, Nether and End farm worlds in turn.
     */
    private void resetFarmWorlds() {
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            String worldName = player.getWorld().getName();
            if (worldName.equals("Farmwelt") || worldName.equals("Farmwelt_nether") || worldName.equals("Farmwelt_the_end")) {
                Location spawn = getConfig().getLocation("spawn");
                if (spawn == null) {
                    World city = Bukkit.getWorld("CityBuild");
                    // Without a saved spawn the CityBuild spawn is used, or failing that the spawn
                    // of the first loaded world.
                    spawn = city != null ? city.getSpawnLocation() : Bukkit.getWorlds().get(0).getSpawnLocation();
                }
                player.teleport(spawn);
                player.sendMessage("\u00a78\u2503 \u00a76CityBuild \u00a78\u00bb \u00a77\u00a7eDie Farmwelten werden gerade monatlich zur\u00fcckgesetzt.");
            }
        }

        resetSingleFarmWorld("Farmwelt", World.Environment.NORMAL);
        resetSingleFarmWorld("Farmwelt_nether", World.Environment.NETHER);
        resetSingleFarmWorld("Farmwelt_the_end", World.Environment.THE_END);
        getLogger().info("Monatlicher Reset der Farmwelt, des Farmwelt-Nether und des Farmwelt-End abgeschlossen.");
    }

    /**
     * Unloads the world without saving, deletes its folder, then creates a world of the same name
     * and environment, so a new world is generated in place of the old one.
     */
    private void resetSingleFarmWorld(String worldName, World.Environment environment) {
        World old = Bukkit.getWorld(worldName);
        if (old != null) {
            Bukkit.unloadWorld(old, false);
        }
        File folder = new File(Bukkit.getWorldContainer(), worldName);
        deleteDirectory(folder);
        WorldCreator creator = new WorldCreator(worldName);
        creator.environment(environment);
        creator.createWorld();
    }

    /**
     * Deletes depth-first, children before their folder, because File.delete removes only empty
     * directories; a file that cannot be deleted is logged and the walk goes on.
     */
    private void deleteDirectory(File file) {
        if (!file.exists()) return;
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

    /**
     * Bukkit asks the plugin for a generator by world name; CityBuild gets the plot grid and any
     * other name gets null, which means default generation.
     */
    public ChunkGenerator getDefaultWorldGenerator(@NotNull String worldName, String id) {
        if (worldName.equals("CityBuild")) {
            return new CityBuildChunkGenerator();
        }
        return null;
    }
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        event.setJoinMessage(null);
        Player p = event.getPlayer();
        UUID pUuid = p.getUniqueId();

        BanEntry ban = activeBans.get(pUuid);
        if (ban != null) {
            // This repeats the login check, so a ban placed between login and join still keeps the
            // player out.
            if (ban.expiresAt != 0 && ban.expiresAt <= System.currentTimeMillis()) {
                activeBans.remove(pUuid);
                saveAllData();
            } else {
                p.kickPlayer(buildBanMessage(ban));
                return;
            }
        }

        // A missing coin entry is the test for a first join, so the starting coins are paid only
        // once per UUID.
        if (!playerCoins.containsKey(pUuid)) {
            playerCoins.put(pUuid, 200.0);
            p.sendMessage(ChatColor.DARK_GRAY + "┃ " + ChatColor.GOLD + "CityBuild " + ChatColor.DARK_GRAY + "» " + ChatColor.GRAY + "" + ChatColor.GREEN + "Willkommen! Du hast einmalig Startguthaben in Höhe von " + ChatColor.YELLOW + "200,00 Coins " + ChatColor.GREEN + "erhalten.");
        }

        playerRanks.putIfAbsent(pUuid, "Spieler");
        selectedTitles.putIfAbsent(pUuid, "none");
        tpaEnabled.putIfAbsent(pUuid, true);
        msgEnabled.putIfAbsent(pUuid, true);

        updatePlayerTabAndName(p);
        setupScoreboard(p);
        updateGlowTeam(p);
        updateOverheadDisplay(p);

        // The newcomer's personal scoreboard starts without glow teams, so every glowing player's
        // team is pushed again to give the newcomer the right glow colours.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isGlowing()) updateGlowTeam(online);
        }
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        UUID pUuid = event.getPlayer().getUniqueId();
        BanEntry ban = activeBans.get(pUuid);
        if (ban == null) return;

        if (ban.expiresAt != 0 && ban.expiresAt <= System.currentTimeMillis()) {
            activeBans.remove(pUuid);
            saveAllData();
            return;
        }

        event.disallow(PlayerLoginEvent.Result.KICK_BANNED, buildBanMessage(ban));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        event.setQuitMessage(null);
        removeOverheadDisplay(event.getPlayer());
        UUID leavingPlayer = event.getPlayer().getUniqueId();

        Iterator<Map.Entry<String, Map<UUID, Long>>> iterator = trustedPlayers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<UUID, Long>> entry = iterator.next();
            UUID ownerUUID = plots.get(entry.getKey());
            if (leavingPlayer.equals(ownerUUID)) {
                iterator.remove();
            }
        }

        saveAllData();
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();

        if (isMuted(p)) {
            event.setCancelled(true);
            p.sendMessage(ChatColor.DARK_GRAY + "┃ " + ChatColor.GOLD + "CityBuild " + ChatColor.DARK_GRAY + "» " + ChatColor.GRAY + "" + ChatColor.RED + "Du bist aktuell gemutet und kannst nicht in den Chat schreiben.");
            return;
        }

        if (!chatOpen) {
            event.setCancelled(true);
            p.sendMessage(ChatColor.DARK_GRAY + "┃ " + ChatColor.GOLD + "CityBuild " + ChatColor.DARK_GRAY + "» " + ChatColor.GRAY + "" + ChatColor.RED + "Der Chat ist aktuell geschlossen.");
            return;
        }

        String rank = playerRanks.getOrDefault(p.getUniqueId(), "Spieler");
        String prefix = getRankPrefix(rank);
        String chatColor = getChatColor(rank);

        String message = event.getMessage();

        // Detects any & followed by a valid colour or format code anywhere in the message; (?s)
        // lets the match run over line breaks.
        if (message.matches("(?s).*&[0-9a-fk-orA-FK-OR].*")) {
            if (hasPremiumFeatures(p)) {
                message = ChatColor.translateAlternateColorCodes('&', message);
                event.setMessage(message);
            } else {
                String stripMessage = message.replaceAll("(?i)&[0-9a-fk-or]", "");
                event.setMessage(stripMessage);
                p.sendMessage(ChatColor.DARK_GRAY + "┃ " + ChatColor.GOLD + "CityBuild " + ChatColor.DARK_GRAY + "» " + ChatColor.GRAY + "" + ChatColor.RED + "Farbcodes sind erst ab dem Rang " + ChatColor.GOLD + "Premium " + ChatColor.RED + "verfügbar.");
            }
        }

        // In the chat format %1$s becomes the sender's display name and %2$s the message, so a
        // Premium player's line reads as their rank prefix, a divider, the name, » and the text.
        event.setFormat(prefix + " " + ChatColor.DARK_GRAY + "┃ " + ChatColor.WHITE + "%1$s " + ChatColor.DARK_GRAY + "» " + chatColor + "%2$s");
    }

    /**
     * Unknown or missing rank names fall back to the Spieler prefix, so only the four named ranks
     * get their own colour.
     */
    private String getRankPrefix(String rank) {
        return switch (rank.toLowerCase()) {
            case "admin" -> ChatColor.DARK_GRAY + "[" + ChatColor.RED + "Admin" + ChatColor.DARK_GRAY + "]";
            case "moderator" -> ChatColor.DARK_GRAY + "[" + ChatColor.DARK_AQUA + "Moderator" + ChatColor.DARK_GRAY + "]";
            case "supporter" -> ChatColor.DARK_GRAY + "[" + ChatColor.YELLOW + "Supporter" + ChatColor.DARK_GRAY + "]";
            case "premium" -> ChatColor.DARK_GRAY + "[" + ChatColor.GOLD + "Premium" + ChatColor.DARK_GRAY + "]";
            default -> ChatColor.DARK_GRAY + "[" + ChatColor.GRAY + "Spieler" + ChatColor.DARK_GRAY + "]";
        };
    }

    private String getChatColor(String rank) {
        return switch (rank.toLowerCase()) {
            case "admin" -> ChatColor.WHITE.toString();
            case "moderator" -> ChatColor.WHITE.toString();
            case "supporter" -> ChatColor.WHITE.toString();
            case "premium" -> ChatColor.WHITE.toString();
            default -> ChatColor.WHITE.toString();
        };
    }

    private void updatePlayerTabAndName(Player p) {
        String rank = playerRanks.getOrDefault(p.getUniqueId(), "Spieler");
        String prefix = getRankPrefix(rank);
        p.setPlayerListName(prefix + " " + ChatColor.WHITE + p.getName());
    }

    private String getPlayerRank(UUID uuid) {
        return playerRanks.getOrDefault(uuid, "Spieler");
    }

    /**
     * Supporter, Moderator and Admin are team ranks; they get premium features and unlimited plots
     * and auctions.
     */
    private boolean isTeamRank(String rank) {
        return rank.equalsIgnoreCase("Supporter")
                || rank.equalsIgnoreCase("Moderator")
                || rank.equalsIgnoreCase("Admin");
    }

    /**
     * Premium comes from the stored rank or from any of four permissions, so permission plugins
     * can grant it without a rank entry.
     */
    private boolean hasPremiumFeatures(Player p) {
        String rank = getPlayerRank(p.getUniqueId());
        return rank.equalsIgnoreCase("Premium")
                || isTeamRank(rank)
                || p.hasPermission("citybuild.premium")
                || p.hasPermission("citybuild.supporter")
                || p.hasPermission("citybuild.moderator")
                || p.hasPermission("citybuild.admin");
    }

    private int getMaxPlots(Player p) {
        String rank = getPlayerRank(p.getUniqueId());
        // Integer.MAX_VALUE makes the limit checks claims >= max and auctions >= max always pass.
        if (isTeamRank(rank) || p.hasPermission("citybuild.admin")) return Integer.MAX_VALUE;
        return hasPremiumFeatures(p) ? PREMIUM_MAX_PLOTS : PLAYER_MAX_PLOTS;
    }

    private int getMaxAuctions(Player p) {
        String rank = getPlayerRank(p.getUniqueId());
        if (isTeamRank(rank) || p.hasPermission("citybuild.admin")) return Integer.MAX_VALUE;
        return hasPremiumFeatures(p) ? PREMIUM_MAX_AUCTIONS : PLAYER_MAX_AUCTIONS;
    }

    private boolean hasActiveFlyPass(Player p) {
        return flyPassExpirations.getOrDefault(p.getUniqueId(), 0L) > System.currentTimeMillis();
    }

    private boolean canUseFly(Player p) {
        return hasPremiumFeatures(p) || hasActiveFlyPass(p);
    }

    /**
     * Outside CityBuild, on roads and on unclaimed plots flight is always allowed; on a claimed
     * plot the fly flag decides, true when never set.
     */
    private boolean isFlyAllowedOnPlot(Player p) {
        if (!p.getWorld().getName().equals("CityBuild")) return true;
        String key = getPlotKeyAt(p.getLocation());
        if (key == null || !plots.containsKey(key)) return true;
        return plotFlags.getOrDefault(key, Collections.emptyMap()).getOrDefault("fly", true);
    }

    @EventHandler
    public void onPlotFlightToggle(PlayerToggleFlightEvent event) {
        Player p = event.getPlayer();
        if (!event.isFlying()) return;

        if (isFlyAllowedOnPlot(p)) {
            return;
        }

        event.setCancelled(true);
        if (p.isFlying()) p.setFlying(false);
        p.setAllowFlight(false);
        p.sendMessage(ChatColor.DARK_GRAY + "┃ " + ChatColor.GOLD + "Plot " + ChatColor.DARK_GRAY + "» " + ChatColor.RED + "" + ChatColor.BOLD + "FLIEGEN VERBOTEN " + ChatColor.DARK_GRAY + "┃ " + ChatColor.GRAY + "Auf diesem Plot ist Fliegen nicht erlaubt.");
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Nur für Spieler!");
            return true;
        }
        String cmd = command.getName().toLowerCase();

        if (cmd.equals("sign")) {
            if (!hasPremiumFeatures(player)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§c§lSIGNIEREN §8» §7Dieser Befehl ist ab dem Rang §6Premium §7verfügbar.");
                return true;
            }
            // 20 minutes are 20 × 60 × 1000 = 1,200,000 ms; the same value gates /feed, /repair
            // and /anvil.
            long remaining = getCooldownRemaining(signCooldowns, player.getUniqueId(), 20 * 60 * 1000L);
            if (remaining > 0) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst §e/sign §cerst wieder in §e" + formatCooldown(remaining) + " §cnutzen.");
                return true;
            }
            ItemStack item = player.getInventory().getItemInMainHand();
            if (item.getType() == Material.AIR || !item.getType().isItem()) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu musst ein Item in der Hand halten.");
                return true;
            }
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return true;
            // The lore is copied before adding the signature lines, then set back on the meta and
            // on the held stack.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§8✦ §7Signiert");
            lore.add("§7Signiert von§8: §d" + player.getName());
            lore.add("§7Datum§8: §f" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
            meta.setLore(lore);
            item.setItemMeta(meta);
            // The cooldown is recorded only after a successful signing, so a refused attempt does
            // not start it.
            signCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDein Item wurde erfolgreich signiert.");
            player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.2f);
            return true;
        }

        if (cmd.equals("feed")) {
            if (!hasPremiumFeatures(player)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§c§lFEED §8» §7Dieser Befehl ist ab dem Rang §6Premium §7verfügbar.");
                return true;
            }
            long remaining = getCooldownRemaining(feedCooldowns, player.getUniqueId(), 20 * 60 * 1000L);
            if (remaining > 0) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst §e/feed §cerst wieder in §e" + formatCooldown(remaining) + " §cnutzen.");
                return true;
            }
            // 20 is the highest food level; saturation is set to the same value.
            player.setFoodLevel(20);
            player.setSaturation(20.0f);
            feedCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDein Essensbalken wurde vollständig aufgefüllt. §7Cooldown: §e20 Minuten§7.");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.8f, 1.1f);
            return true;
        }

        if (cmd.equals("chat")) {
            // Checks only the stored rank, not permissions, so a permission-only admin cannot open
            // or close the chat.
            if (!isTeamRank(getPlayerRank(player.getUniqueId()))) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung. §7Ab §eSupporter §7verfügbar.");
                return true;
            }
            if (args.length == 1 && (args[0].equalsIgnoreCase("open") || args[0].equalsIgnoreCase("close"))) {
                // Exactly "open" or "close" is accepted; chatOpen also blocks /msg, /r and
                // /handelschat.
                chatOpen = args[0].equalsIgnoreCase("open");
                saveAllData();
                String status = chatOpen ? "§aGEÖFFNET" : "§cGESCHLOSSEN";
                for (Player online : Bukkit.getOnlinePlayers()) {
                    online.sendMessage("§8┃ §6Chat §8» " + status + " §7von §e" + player.getName() + "§7.");
                }
                return true;
            }
            player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/chat open §7oder §e/chat close");
            return true;
        }

        if (cmd.equals("mute")) {
            if (!isTeamRank(getPlayerRank(player.getUniqueId()))) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung. §7Ab §eSupporter §7verfügbar.");
                return true;
            }
            // Only two durations exist: 5h or 5stunden for five hours, and 1w, woche or 7d for a
            // week.
            if (args.length != 2 || !(args[1].equalsIgnoreCase("5h") || args[1].equalsIgnoreCase("5stunden") || args[1].equalsIgnoreCase("1w") || args[1].equalsIgnoreCase("woche") || args[1].equalsIgnoreCase("7d"))) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/mute <Spieler> <5h|1w>");
                player.sendMessage("§8» §75h = §e5 Stunden §8┃ §71w = §e1 Woche");
                return true;
            }
            // Lookup by name works for players who are offline; the target's name falls back to
            // the typed argument when the server has none.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dich nicht selbst muten.");
                return true;
            }
            // Five hours are 18,000,000 ms and a week 604,800,000 ms; the duration text is chosen
            // by comparing against the five-hour value.
            long duration = (args[1].equalsIgnoreCase("5h") || args[1].equalsIgnoreCase("5stunden")) ? 5L * 60L * 60L * 1000L : 7L * 24L * 60L * 60L * 1000L;
            String durationText = duration == 5L * 60L * 60L * 1000L ? "für 5 Stunden" : "für eine Woche";
            String targetName = target.getName() != null ? target.getName() : args[0];
            MuteEntry mute = new MuteEntry(target.getUniqueId(), targetName, player.getUniqueId(), player.getName(), System.currentTimeMillis() + duration, durationText);
            activeMutes.put(target.getUniqueId(), mute);
            saveAllData();
            player.sendMessage("§8┃ §6CityBuild §8» §7§a" + targetName + " §7wurde " + durationText + " §agemutet.");
            Player online = Bukkit.getPlayer(target.getUniqueId());
            if (online != null) {
                online.sendMessage("§8┃ §c§lMUTE §8» §7Du wurdest von §e" + player.getName() + " §7" + durationText + " §cgemutet§7.");
            }
            return true;
        }

        if (cmd.equals("unmute")) {
            String staffRank = getPlayerRank(player.getUniqueId());
            // Unmute, ban and unban need Moderator or Admin, a stricter check than the
            // Supporter-level /mute.
            if (!staffRank.equalsIgnoreCase("Moderator") && !staffRank.equalsIgnoreCase("Admin")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung. §7Ab §eModerator §7verfügbar.");
                return true;
            }
            if (args.length != 1) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/unmute <Spieler>");
                return true;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            UUID targetUUID = target.getUniqueId();
            String targetName = target.getName() != null ? target.getName() : args[0];
            MuteEntry removedMute = activeMutes.remove(targetUUID);
            if (removedMute == null) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§c" + targetName + " §7ist aktuell nicht gemutet.");
                return true;
            }
            saveAllData();
            player.sendMessage("§8┃ §6CityBuild §8» §7§a" + targetName + " §7wurde erfolgreich entmutet.");
            Player onlineTarget = Bukkit.getPlayer(targetUUID);
            if (onlineTarget != null) {
                onlineTarget.sendMessage("§8┃ §a§lUNMUTE §8» §7Du wurdest von §e" + player.getName() + " §7entmutet.");
            }
            return true;
        }

        if (cmd.equals("ban")) {
            if (!getPlayerRank(player.getUniqueId()).equalsIgnoreCase("Moderator") && !getPlayerRank(player.getUniqueId()).equalsIgnoreCase("Admin")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung. §7Ab §eModerator §7verfügbar.");
                return true;
            }
            if (args.length != 1) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/ban <Spieler>");
                return true;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dich nicht selbst bannen.");
                return true;
            }
            // The target is remembered per staff member; the ban itself happens only when a
            // duration is clicked in the ban menu.
            pendingBanTargets.put(player.getUniqueId(), target.getUniqueId());
            openBanGUI(player, target);
            return true;
        }

        if (cmd.equals("unban")) {
            String staffRank = getPlayerRank(player.getUniqueId());
            if (!staffRank.equalsIgnoreCase("Moderator") && !staffRank.equalsIgnoreCase("Admin")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung. §7Ab §eModerator §7verfügbar.");
                return true;
            }
            if (args.length != 1) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/unban <Spieler>");
                return true;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            UUID targetUUID = target.getUniqueId();
            String targetName = target.getName() != null ? target.getName() : args[0];
            BanEntry removedBan = activeBans.remove(targetUUID);
            if (removedBan == null) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§c" + targetName + " §7ist aktuell nicht gebannt.");
                return true;
            }
            saveAllData();
            player.sendMessage("§8┃ §6CityBuild §8» §7§a" + targetName + " §7wurde erfolgreich entbannt.");
            Player onlineTarget = Bukkit.getPlayer(targetUUID);
            if (onlineTarget != null) {
                onlineTarget.sendMessage("§8┃ §a§lUNBAN §8» §7Dein Bann wurde von §e" + player.getName() + " §7aufgehoben.");
            }
            return true;
        }

        if (cmd.equals("farbcodes")) {
            openColorCodesBook(player);
            return true;
        }

        if (cmd.equals("titel")) {
            openTitleGUI(player);
            return true;
        }

        // Premium gate for the anvil, workbench, ender chest, glow and repair commands; players
        // who pass continue into the command's own branch below.
        if (cmd.equals("anvil") || cmd.equals("wb") || cmd.equals("werkbank") || cmd.equals("enderchest") || cmd.equals("ec") || cmd.equals("glow") || cmd.equals("repair") || cmd.equals("reparieren")) {
            if (!hasPremiumFeatures(player)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDieser Befehl ist ab dem Rang §6Premium §cverfügbar. Teammitglieder dürfen ihn ebenfalls nutzen.");
                return true;
            }
        }

        if (cmd.equals("pay")) {
            if (args.length != 2) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/pay <Spieler> <Betrag>");
                return true;
            }
            // Needs the exact name of an online player, unlike the offline lookups used by /mute
            // and /ban.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Spieler wurde nicht gefunden oder ist nicht online.");
                return true;
            }
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dir selbst keine Coins senden.");
                return true;
            }

            double amount;
            try {
                // A comma is turned into a point, so "12,50" parses as 12.5.
                amount = Double.parseDouble(args[1].replace(",", "."));
            } catch (NumberFormatException e) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cBitte gib einen gültigen Betrag an.");
                return true;
            }
            if (!Double.isFinite(amount) || amount <= 0.0) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Betrag muss größer als 0 sein.");
                return true;
            }
            // Rounds to whole cents: 10.005 becomes Math.round(1000.5) / 100 = 10.01. An amount
            // below 0.005 passes the check above and rounds to 0.00, which then moves no coins.
            amount = Math.round(amount * 100.0) / 100.0;
            double balance = playerCoins.getOrDefault(player.getUniqueId(), 0.0);
            if (balance < amount) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast nicht genug Coins.");
                return true;
            }
            playerCoins.put(player.getUniqueId(), balance - amount);
            // A receiver with no balance entry starts from 0.
            playerCoins.put(target.getUniqueId(), playerCoins.getOrDefault(target.getUniqueId(), 0.0) + amount);
            saveAllData();
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §6" + MONEY_FORMAT.format(amount) + " Coins §agesendet.");
            target.sendMessage("§8┃ §6CityBuild §8» §7§e" + player.getName() + " §ahat dir §6" + MONEY_FORMAT.format(amount) + " Coins §agesendet.");
            return true;
        }

        if (cmd.equals("repair") || cmd.equals("reparieren")) {
            long remaining = getCooldownRemaining(repairCooldowns, player.getUniqueId(), 20 * 60 * 1000L);
            if (remaining > 0) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst /" + cmd + " erst wieder in §e" + formatCooldown(remaining) + " §cnutzen.");
                return true;
            }
            ItemStack item = player.getInventory().getItemInMainHand();
            if (item.getType() == Material.AIR || !item.getType().isItem()) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu musst ein Item in der Hand halten.");
                return true;
            }
            ItemMeta repairMeta = item.getItemMeta();
            // The pattern variable binds the same meta object, so setDamage changes repairMeta
            // before it is written back to the item.
            if (repairMeta == null || !(repairMeta instanceof Damageable damageable)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDieses Item kann nicht repariert werden.");
                return true;
            }
            if (repairMeta.isUnbreakable()) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDieses Item ist unzerstörbar.");
                return true;
            }
            if (damageable.getDamage() <= 0) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDieses Item muss nicht repariert werden.");
                return true;
            }
            damageable.setDamage(0);
            item.setItemMeta(repairMeta);
            repairCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDein Item wurde repariert. §7Cooldown: §e20 Minuten§7.");
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1.0f, 1.0f);
            return true;
        }

        if (cmd.equals("anvil")) {
            long remaining = getCooldownRemaining(anvilCooldowns, player.getUniqueId(), 20 * 60 * 1000L);
            if (remaining > 0) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst /anvil erst wieder in §e" + formatCooldown(remaining) + " §cnutzen.");
                return true;
            }
            // The cooldown starts before the anvil opens, so every use counts whether or not
            // anything is forged.
            anvilCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            // Passing true opens the anvil screen without an anvil block at that location.
            player.openAnvil(player.getLocation(), true);
            player.sendMessage("§8┃ §6CityBuild §8» §7§aAmboss geöffnet. §7Cooldown: §e20 Minuten§7.");
            return true;
        }

        if (cmd.equals("wb") || cmd.equals("werkbank")) {
            player.openWorkbench(player.getLocation(), true);
            return true;
        }

        if (cmd.equals("glow")) {
            // Glowing is flipped, and the glow team is refreshed so the outline takes the rank
            // colour.
            boolean glowing = !player.isGlowing();
            player.setGlowing(glowing);
            updateGlowTeam(player);
            player.sendMessage("§8┃ §6CityBuild §8» §7Leuchteffekt " + (glowing ? "§aaktiviert" : "§cdeaktiviert") + "§7.");
            return true;
        }

        if (cmd.equals("tpa") || cmd.equals("tpahere")) {
            if (args.length < 1) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/" + cmd + " <Spieler>");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Spieler wurde nicht gefunden oder ist nicht online.");
                return true;
            }
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dir selbst keine Teleportanfrage senden.");
                return true;
            }
            if (!tpaEnabled.getOrDefault(target.getUniqueId(), true)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " §7hat Teleportanfragen deaktiviert.");
                return true;
            }
            boolean teleportHere = cmd.equals("tpahere");
            // A later request to the same target replaces this one; the request stays until
            // accepted or denied.
            pendingTeleportRequests.put(target.getUniqueId(), new TeleportRequest(player.getUniqueId(), teleportHere));
            if (teleportHere) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §aeine Anfrage gesendet, sich zu dir zu teleportieren.");
                target.sendMessage("§8┃ §6CityBuild §8» §7§e" + player.getName() + " §amöchte, dass du dich zu ihm teleportierst.");
            } else {
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §aeine TPA-Anfrage gesendet.");
                target.sendMessage("§8┃ §6CityBuild §8» §7§e" + player.getName() + " §amöchte sich zu dir teleportieren.");
            }
            target.sendMessage("§8┃ §6CityBuild §8» §7§7Nutze §a/tpaccept §7zum Annehmen oder §c/tpdeny §7zum Ablehnen.");
            return true;
        }

        if (cmd.equals("tpaccept") || cmd.equals("tpdeny")) {
            // The request is removed first, so accepting or denying uses it up even if the
            // requester has gone offline.
            TeleportRequest request = pendingTeleportRequests.remove(player.getUniqueId());
            if (request == null) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast keine offene Teleportanfrage.");
                return true;
            }
            Player requester = Bukkit.getPlayer(request.requester);
            if (requester == null || !requester.isOnline()) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Spieler ist nicht mehr online.");
                return true;
            }
            if (cmd.equals("tpdeny")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast die Teleportanfrage von §e" + requester.getName() + " §cabgelehnt.");
                requester.sendMessage("§8┃ §6CityBuild §8» §7§c" + player.getName() + " §7hat deine Teleportanfrage abgelehnt.");
                return true;
            }
            // For /tpahere the accepting player moves to the requester; for /tpa the requester
            // moves to the accepting player.
            if (request.teleportHere) {
                player.teleport(requester.getLocation());
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDu wurdest zu §e" + requester.getName() + " §ateleportiert.");
                requester.sendMessage("§8┃ §6CityBuild §8» §7§a" + player.getName() + " §ahat deine Teleportanfrage angenommen.");
            } else {
                requester.teleport(player.getLocation());
                requester.sendMessage("§8┃ §6CityBuild §8» §7§aDu wurdest zu §e" + player.getName() + " §ateleportiert.");
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast die Teleportanfrage von §e" + requester.getName() + " §aangenommen.");
            }
            return true;
        }

        if (cmd.equals("tpatoggle")) {
            boolean enabled = !tpaEnabled.getOrDefault(player.getUniqueId(), true);
            tpaEnabled.put(player.getUniqueId(), enabled);
            saveAllData();
            player.sendMessage("§8┃ §6CityBuild §8» §7Teleportanfragen sind jetzt " + (enabled ? "§aaktiviert" : "§cdeaktiviert") + "§7.");
            return true;
        }

        if (cmd.equals("msgtoggle")) {
            boolean enabled = !msgEnabled.getOrDefault(player.getUniqueId(), true);
            msgEnabled.put(player.getUniqueId(), enabled);
            saveAllData();
            player.sendMessage("§8┃ §6CityBuild §8» §7Private Nachrichten sind jetzt " + (enabled ? "§aaktiviert" : "§cdeaktiviert") + "§7.");
            return true;
        }

        if (cmd.equals("msg") || cmd.equals("r")) {
            if (isMuted(player)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu bist aktuell gemutet und kannst keine privaten Nachrichten senden.");
                return true;
            }
            if (!chatOpen) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Chat ist aktuell geschlossen. Auch §e/msg §cund §e/r §csind deaktiviert.");
                return true;
            }
            Player target;
            String message;
            // /r targets the stored partner, so the whole argument list is the message; /msg takes
            // the first argument as the name.
            if (cmd.equals("r")) {
                UUID last = lastMessagedPlayer.get(player.getUniqueId());
                if (last == null) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast noch mit niemandem geschrieben.");
                    return true;
                }
                target = Bukkit.getPlayer(last);
                if (target == null || !target.isOnline()) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDer letzte Gesprächspartner ist nicht online.");
                    return true;
                }
                if (args.length == 0) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/r <Nachricht>");
                    return true;
                }
                message = String.join(" ", args).trim();
            } else {
                if (args.length < 2) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/msg <Spieler> <Nachricht>");
                    return true;
                }
                target = Bukkit.getPlayerExact(args[0]);
                if (target == null || !target.isOnline()) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Spieler wurde nicht gefunden oder ist nicht online.");
                    return true;
                }
                message = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
            }
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dir nicht selbst schreiben.");
                return true;
            }
            if (!msgEnabled.getOrDefault(target.getUniqueId(), true)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " §7hat private Nachrichten deaktiviert.");
                return true;
            }
            if (message.isEmpty()) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDeine Nachricht darf nicht leer sein.");
                return true;
            }
            player.sendMessage("§8[§dMSG §8] §7Du §8→ §d" + target.getName() + " §8» §f" + message);
            target.sendMessage("§8[§dMSG §8] §d" + player.getName() + " §8→ §7Du §8» §f" + message);
            // Both players are linked so each can answer the other with /r.
            lastMessagedPlayer.put(player.getUniqueId(), target.getUniqueId());
            lastMessagedPlayer.put(target.getUniqueId(), player.getUniqueId());
            return true;
        }

        if (cmd.equals("pwelt")) {
            if (!player.hasPermission("citybuild.admin")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung.");
                return true;
            }
            // Only the exact form "/pwelt create CityBuild" is accepted.
            if (args.length < 2 || !args[0].equalsIgnoreCase("create") || !args[1].equalsIgnoreCase("CityBuild")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/pwelt create CityBuild");
                return true;
            }
            if (Bukkit.getWorld("CityBuild") != null) {
                player.teleport(Bukkit.getWorld("CityBuild").getSpawnLocation());
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDie gespeicherte CityBuild-Welt ist bereits geladen.");
                return true;
            }
            player.sendMessage("§8┃ §6CityBuild §8» §7§eErstelle CityBuild-Welt... Bitte warten.");
            WorldCreator creator = new WorldCreator("CityBuild");
            creator.generator(getDefaultWorldGenerator("CityBuild", null));
            World world = creator.createWorld();
            if (world != null) {
                world.setSpawnLocation(0, 65, 0);
                player.teleport(new Location(world, 0.5, 65, 0.5));
                player.sendMessage("§8┃ §6CityBuild §8» §7§aWelt erstellt & direkt dorthin teleportiert! Nutze nun §e/setspawn§a.");
            }
            return true;
        }

        if (cmd.equals("setspawn")) {
            if (!player.hasPermission("citybuild.admin")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung.");
                return true;
            }
            // The spawn is a location in the config, written straight to disk with saveConfig
            // rather than through saveAllData.
            getConfig().set("spawn", player.getLocation());
            saveConfig();
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDer Spawn wurde erfolgreich gesetzt!");
            return true;
        }

        if (cmd.equals("spawn")) {
            Location spawn = getConfig().getLocation("spawn");
            if (spawn != null) {
                player.teleport(spawn);
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDu wurdest zum Spawn teleportiert.");
            } else {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cEs wurde noch kein Spawn gesetzt!");
            }
            return true;
        }

        if (cmd.equals("fly")) {
            if (!canUseFly(player)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu darfst /fly nur mit dem Rang §6Premium §coder mit einem aktiven Fly-Ticket nutzen.");
                return true;
            }
            if (!player.getWorld().getName().equals("CityBuild")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst hier nicht fliegen.");
                return true;
            }
            if (!isFlyAllowedOnPlot(player)) {
                player.sendMessage("§8┃ §6Plot §8» §c§lFLIEGEN VERBOTEN §8┃ §7Auf diesem Plot ist Fliegen nicht erlaubt.");
                return true;
            }
            // Only switches permission to fly; plot flags, boosters and fly passes may change it
            // again later on their own schedules.
            boolean allowFly = !player.getAllowFlight();
            player.setAllowFlight(allowFly);
            player.sendMessage("§8┃ §6CityBuild §8» §7Flugmodus " + (allowFly ? "§aaktiviert§7." : "§cdeaktiviert§7."));
            return true;
        }

        if (cmd.equals("farmwelt")) {
            openFarmweltGUI(player);
            return true;
        }

        if (cmd.equals("jobs")) {
            openJobsGUI(player);
            return true;
        }

        if (cmd.equals("ec") || cmd.equals("enderchest")) {
            player.openInventory(player.getEnderChest());
            return true;
        }

        if (cmd.equals("rucksack")) {
            openBackpackSelectionGUI(player);
            return true;
        }

        if (cmd.equals("trash")) {
            openTrashGUI(player);
            return true;
        }

        if (cmd.equals("booster")) {
            openBoosterGUI(player);
            return true;
        }

        if (cmd.equals("crate")) {
            openCrateGUI(player);
            return true;
        }

        if (cmd.equals("auktion") || cmd.equals("ah")) {
            if (args.length >= 2 && args[0].equalsIgnoreCase("create")) {
                // Counts this player's current listings against the rank limit before taking the
                // item.
                long ownAuctions = auctionHouse.values().stream().filter(a -> a.getSellerUUID().equals(player.getUniqueId())).count();
                int maxAuctions = getMaxAuctions(player);
                if (ownAuctions >= maxAuctions) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst als " + getPlayerRank(player.getUniqueId()) + " maximal §e" + maxAuctions + " Items §cgleichzeitig im Auktionshaus haben.");
                    return true;
                }
                ItemStack handItem = player.getInventory().getItemInMainHand();
                if (handItem.getType() == Material.AIR) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu musst ein Item in der Hand halten, um es zu verkaufen!");
                    return true;
                }
                double price;
                try {
                    price = Double.parseDouble(args[1].replace(",", "."));
                } catch (NumberFormatException e) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cBitte gib einen gültigen Preis an!");
                    return true;
                }
                // The minimum listing price is 100 coins. Comma decimals are accepted as in /pay, and
                // as there "NaN" and "Infinity", which parseDouble also accepts, are refused.
                if (!Double.isFinite(price) || price < 100.0) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Mindestpreis für eine Auktion beträgt §6100,00 Coins§c!");
                    return true;
                }
                // The whole held stack is listed: a clone goes into the listing and the hand is
                // emptied.
                ItemStack listingItem = handItem.clone();
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
                AuctionItem auction = new AuctionItem(player.getUniqueId(), player.getName(), listingItem, price);
                auctionHouse.put(auction.getAuctionId(), auction);
                saveAllData();
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast dein Item erfolgreich für §e" + MONEY_FORMAT.format(price) + " Coins §ain die Auktion gestellt!");
                return true;
            }
            openAuctionHouseGUI(player, 0);
            return true;
        }

        if (cmd.equals("setrang")) {
            if (!player.hasPermission("citybuild.admin")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung.");
                return true;
            }
            if (args.length < 2) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/setrang <Spieler> <Admin/Moderator/Supporter/Premium/Spieler>");
                return true;
            }
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cSpieler wurde nicht gefunden.");
                return true;
            }
            // Any unknown rank name becomes Spieler.
            String rankName = args[1].toLowerCase();
            String formattedRank = switch (rankName) {
                case "admin" -> "Admin";
                case "moderator" -> "Moderator";
                case "supporter" -> "Supporter";
                case "premium" -> "Premium";
                default -> "Spieler";
            };
            playerRanks.put(target.getUniqueId(), formattedRank);
            // Removing the expiry makes the new rank lasting, also if it replaces a time-limited
            // Premium.
            premiumExpirations.remove(target.getUniqueId());
            // A title the player no longer qualifies for, such as prince without premium features,
            // is reset to none.
            if (!hasPremiumFeatures(target) && !isTitleUnlocked(target, selectedTitles.getOrDefault(target.getUniqueId(), "none"))) {
                selectedTitles.put(target.getUniqueId(), "none");
            }
            updatePlayerTabAndName(target);
            updateOverheadDisplay(target);
            saveAllData();
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast den Rang von §e" + target.getName() + " §aauf §6" + formattedRank + " §agesetzt.");
            target.sendMessage("§8┃ §6CityBuild §8» §7§aDein Rang wurde auf §6" + formattedRank + " §agesetzt.");
            return true;
        }

        if (cmd.equals("rang")) {
            openRankShopGUI(player);
            return true;
        }

        if (cmd.equals("handelschat")) {
            if (isMuted(player)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu bist aktuell gemutet und kannst nicht in den Handelschat schreiben.");
                return true;
            }
            if (!chatOpen) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Chat ist aktuell geschlossen. Auch der Handelschat ist deaktiviert.");
                return true;
            }
            if (args.length == 0) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/handelschat <Nachricht>");
                player.sendMessage("§8┃ §6Handelschat §8» §7Hier kannst du Items zum Verkauf anbieten oder nach Items suchen.");
                return true;
            }
            String message = String.join(" ", args).trim();
            if (message.isEmpty()) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDeine Nachricht darf nicht leer sein.");
                return true;
            }
            String rank = playerRanks.getOrDefault(player.getUniqueId(), "Spieler");
            String rankPrefix = getRankPrefix(rank);
            String chatLine = "§6Handelschat §8» " + rankPrefix + " §e" + player.getName() + " §8» §f" + message;
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                onlinePlayer.sendMessage(chatLine);
            }
            getLogger().info("[Handelschat] " + player.getName() + ": " + message);
            return true;
        }

        if (cmd.equals("p")) {
            if (args.length == 0) {
                openPlotHelpBook(player);
                return true;
            }
            String sub = args[0].toLowerCase();

            // The key under the player's feet is computed once for every subcommand; it is null on
            // roads and outside CityBuild.
            String plotKey = getPlotKeyAt(player.getLocation());

            if (sub.equals("h") || sub.equals("home")) {
                openPlotsGUI(player);
                return true;
            }

            if (sub.equals("flags")) {
                // The same three-part check recurs for owner-only subcommands: a plot key, a
                // claimed plot, and this player as owner.
                if (plotKey == null || !plots.containsKey(plotKey) || !plots.get(plotKey).equals(player.getUniqueId())) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst diesen Befehl nur auf deinem eigenen Plot ausführen!");
                    return true;
                }
                openFlagsGUI(player, plotKey);
                return true;
            }

            if (sub.equals("warp")) {
                openPlotWarpsGUI(player);
                return true;
            }

            if (sub.equals("setwarp")) {
                if (plotKey == null || !plots.containsKey(plotKey) || !plots.get(plotKey).equals(player.getUniqueId())) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu musst auf deinem eigenen Plot stehen.");
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/p setwarp <Spielershop|Weizenfarm|Fishing> <Warpname>");
                    return true;
                }
                // Accepts several spellings per category and maps them to the stored ids "shop",
                // "weizen" and "fishing".
                String category = normalizeWarpCategory(args[1]);
                if (category == null) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cUngültige Kategorie. §7Nutze: §eSpielershop§7, §eWeizenfarm §7oder §eFishing§7.");
                    return true;
                }
                String warpName = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
                if (warpName.isEmpty() || warpName.length() > 32) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Warpname muss zwischen 1 und 32 Zeichen lang sein.");
                    return true;
                }
                // The warp is the player's exact current position, facing included, cloned so
                // later movement does not change it.
                plotWarps.put(plotKey, new PlotWarp(plotKey, warpName, category, player.getLocation().clone()));
                saveAllData();
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDein Plot ist jetzt öffentlich als §e" + warpName + " §ain der Kategorie §6" + getWarpCategoryDisplay(category) + "§a.");
                return true;
            }

            if (sub.equals("delwarp")) {
                if (plotKey == null || !plots.containsKey(plotKey) || !plots.get(plotKey).equals(player.getUniqueId())) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu musst auf deinem eigenen Plot stehen.");
                    return true;
                }
                if (!plotWarps.containsKey(plotKey)) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cAuf diesem Plot ist aktuell kein öffentlicher Warp gesetzt.");
                    return true;
                }
                plotWarps.remove(plotKey);
                saveAllData();
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDer öffentliche Plot-Warp wurde entfernt.");
                return true;
            }

            if (sub.equals("claim")) {
                if (plotKey == null) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu stehst auf keinem Plot (du bist auf der Straße)!");
                    return true;
                }
                // A key that is only reachable across a merged road already belongs to a claimed
                // plot, so claiming always targets an unclaimed plot area.
                if (plots.containsKey(plotKey)) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDieses Plot gehört bereits jemandem!");
                    return true;
                }
                handleClaim(player, plotKey);
                return true;

            }

            if (sub.equals("auto")) {
                String freePlot = findNearestFreePlot(player.getLocation());
                if (freePlot == null) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cKein freies Plot in der Nähe gefunden!");
                    return true;
                }
                // The claim runs before the teleport, so the player arrives on a plot they already
                // own; a refused claim (limit or money) ends the command here.
                handleClaim(player, freePlot);
                if (!player.getUniqueId().equals(plots.get(freePlot))) return true;

                // Plot keys are "gridX,gridZ"; each grid cell is 35 blocks, the plot centre is offset by 15
                String[] parts = freePlot.split(",");
                // Example: key "2,-1" gives x = 2 × 35 + 15 = 85 and z = -35 + 15 = -20, the
                // middle of that 30-block plot.
                int x = (Integer.parseInt(parts[0]) * 35) + 15;
                int z = (Integer.parseInt(parts[1]) * 35) + 15;
                player.teleport(new Location(player.getWorld(), x, 65, z));
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast automatisch ein freies Plot erhalten und wurdest teleportiert!");
                return true;
            }

            if (sub.equals("merge")) {
                handlePlotMerge(player, plotKey);
                return true;
            }

            if (sub.equals("delete")) {
                if (plotKey == null || !plots.containsKey(plotKey) || !plots.get(plotKey).equals(player.getUniqueId())) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu stehst auf keinem deiner Plots!");
                    return true;
                }
                // The blocks are cleared while the key still holds the plot's coordinates;
                // afterwards every map entry tied to the plot is removed.
                clearPlot(player.getWorld(), plotKey);
                plots.remove(plotKey);
                plotFlags.remove(plotKey);
                addedPlayers.remove(plotKey);
                trustedPlayers.remove(plotKey);
                plotWarps.remove(plotKey);
                // Every merge that involves this plot is dropped, so getPlotKeyAt no longer joins
                // its neighbour across the road.
                mergedPlotConnections.removeIf(connection -> {
                    String[] pair = connection.split("\\|", 2);
                    return pair.length == 2 && (pair[0].equals(plotKey) || pair[1].equals(plotKey));
                });

                int oldClaimCount = claimCounts.getOrDefault(player.getUniqueId(), 0);
                // A count of 1 or less is removed rather than set to 0, which keeps the
                // absent-means-free rule of handleClaim.
                if (oldClaimCount <= 1) {
                    claimCounts.remove(player.getUniqueId());
                } else {
                    claimCounts.put(player.getUniqueId(), oldClaimCount - 1);
                }
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDein Plot wurde vollständig geleert und erfolgreich gelöscht.");
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Wenn dies dein einziges Plot war, ist dein nächstes Plot wieder §akostenlos§7.");
                // Runs after the merges are removed, so the border comes back as a full ring of
                // unclaimed oak slabs.
                updatePlotBorder(player.getWorld(), plotKey, false);
                saveAllData();
                return true;
            }

            if (sub.equals("setowner")) {
                handlePlotSetOwner(player, plotKey, args, false);
                return true;
            }

            if (sub.equals("accept")) {
                // The offer is used up here, whether or not the sale then goes through.
                Map.Entry<UUID, String> offer = pendingPlotSales.remove(player.getUniqueId());
                // The offer only counts if the seller still owns the offered plot; a sale or
                // deletion since then makes it void.
                if (offer == null || !offer.getKey().equals(plots.get(offer.getValue()))) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast kein offenes Plot-Angebot.");
                    return true;
                }
                Player seller = Bukkit.getPlayer(offer.getKey());
                if (seller == null || !seller.isOnline()) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Spieler ist nicht mehr online.");
                    return true;
                }
                // Replays the owner's command with accepted set to true, passing the offered plot
                // key instead of where the seller stands, so all checks run again before coins
                // move.
                handlePlotSetOwner(seller, offer.getValue(), new String[]{"setowner", player.getName()}, true);
                return true;
            }

            if (sub.equals("add") || sub.equals("trust") || sub.equals("unadd") || sub.equals("untrust")) {
                if (plotKey == null || !plots.containsKey(plotKey) || !plots.get(plotKey).equals(player.getUniqueId())) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDu stehst auf keinem deiner eigenen Grundstücke!");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/p " + sub + " <Spieler>");
                    return true;
                }
                // Members and trust can only be given to players who are online at that moment.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Spieler wurde nicht gefunden oder ist nicht online.");
                    return true;
                }
                UUID targetUUID = target.getUniqueId();

                if (sub.equals("add")) {
                    // Added members keep access until /p unadd or until the plot is deleted.
                    addedPlayers.computeIfAbsent(plotKey, k -> new HashSet<>()).add(targetUUID);
                    saveAllData();
                    player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §azu deinem Plot hinzugefügt.");
                    target.sendMessage("§8┃ §6CityBuild §8» §7§a" + player.getName() + " §ahat dich als Plotmitglied hinzugefügt.");
                    return true;
                }

                if (sub.equals("trust")) {
                    // Four hours from now; hasPlotAccess compares this expiry with the current
                    // time on every check.
                    long expiresAt = System.currentTimeMillis() + PLOT_TRUST_DURATION_MS;
                    trustedPlayers.computeIfAbsent(plotKey, k -> new HashMap<>()).put(targetUUID, expiresAt);
                    saveAllData();
                    player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §af\u00fcr §e4 Stunden §aauf deinem Plot vertraut.");
                    target.sendMessage("§8┃ §6CityBuild §8» §7§a" + player.getName() + " §ahat dir f\u00fcr §e4 Stunden §aBaurechte auf seinem Plot gegeben.");
                    return true;
                }

                if (sub.equals("unadd")) {
                    Set<UUID> members = addedPlayers.get(plotKey);
                    // remove returns whether the player was a member; an emptied set is removed so
                    // the map holds no empty entries.
                    if (members != null && members.remove(targetUUID)) {
                        if (members.isEmpty()) addedPlayers.remove(plotKey);
                        saveAllData();
                        player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §avom Plot entfernt.");
                        target.sendMessage("§8┃ §6CityBuild §8» §7§c" + player.getName() + " §7hat dir die Plotmitgliedschaft entzogen.");
                        return true;
                    }
                    player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " §7ist kein Mitglied dieses Plots.");
                    return true;
                }

                // Only untrust reaches this point, since add, trust and unadd have already
                // returned.
                Map<UUID, Long> trusted = trustedPlayers.get(plotKey);
                if (trusted != null && trusted.remove(targetUUID) != null) {
                    if (trusted.isEmpty()) trustedPlayers.remove(plotKey);
                    saveAllData();
                    player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §adie Trust-Rechte entzogen.");
                    target.sendMessage("§8┃ §6CityBuild §8» §7§c" + player.getName() + " §7hat dir die temporären Trust-Rechte entzogen.");
                    return true;
                }
                player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " §7hat aktuell keine /p trust-Rechte auf diesem Plot.");
                return true;

            }
        }
        return false;
    }

    private void openRankShopGUI(Player player) {
        // The three offers sit in slots 11, 13 and 15, the raw slots the rank shop click handler
        // reacts to.
        Inventory inv = Bukkit.createInventory(null, 27, "§8» §6Ränge & Premium Shop");
        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        glassMeta.setDisplayName(" ");
        glass.setItemMeta(glassMeta);
        for (int i = 0; i < 27; i++) inv.setItem(i, glass);

        boolean usedTest = hasUsedTestRank.getOrDefault(player.getUniqueId(), false);
        ItemStack testItem = new ItemStack(usedTest ? Material.BARRIER : Material.CLOCK);
        ItemMeta testMeta = testItem.getItemMeta();
        testMeta.setDisplayName("§e§lPremium Test-Rang");
        testMeta.setLore(Arrays.asList("§7", "§8» §fDauer: §e30 Tage", "§8» §fPreis: §aKostenlos §7(einmalig)", "§7",
                usedTest ? "§cBereits genutzt!" : "§a[Klicke zum Aktivieren]"));
        testItem.setItemMeta(testMeta);
        inv.setItem(11, testItem);

        ItemStack p30Item = new ItemStack(Material.GOLD_INGOT);
        ItemMeta p30Meta = p30Item.getItemMeta();
        p30Meta.setDisplayName("§6§lPremium §7(30 Tage)");
        p30Meta.setLore(Arrays.asList("§7", "§8» §fDauer: §e30 Tage", "§8» §fPreis: §6200.000,00 Coins", "§7", "§a[Klicke zum Kaufen]"));
        p30Item.setItemMeta(p30Meta);
        inv.setItem(13, p30Item);

        ItemStack pLifeItem = new ItemStack(Material.DIAMOND);
        ItemMeta pLifeMeta = pLifeItem.getItemMeta();
        pLifeMeta.setDisplayName("§b§lPremium §c(Lifetime)");
        pLifeMeta.setLore(Arrays.asList("§7", "§8» §fDauer: §eUnbegrenzt", "§8» §fPreis: §61.500.000,00 Coins", "§7", "§a[Klicke zum Kaufen]"));
        pLifeItem.setItemMeta(pLifeMeta);
        inv.setItem(15, pLifeItem);

        player.openInventory(inv);
    }

    /**
     * Runs every five seconds; iterates over a copy so entries can be removed from the real map. A
     * lapsed rank becomes Spieler, premium-only titles are cleared, and online players see the
     * change at once; the file is updated at the next saveAllData.
     */
    private void checkPremiumExpirations() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Long> entry : new HashMap<>(premiumExpirations).entrySet()) {
            if (entry.getValue() <= now) {
                UUID uuid = entry.getKey();
                premiumExpirations.remove(uuid);
                playerRanks.put(uuid, "Spieler");
                String selected = selectedTitles.get(uuid);
                if ("prince".equals(selected) || "princess".equals(selected)) {
                    selectedTitles.put(uuid, "none");
                }
                Player target = Bukkit.getPlayer(uuid);
                if (target != null && target.isOnline()) {
                    updatePlayerTabAndName(target);
                    updateOverheadDisplay(target);
                    target.sendMessage("§8┃ §6CityBuild §8» §7§cDeine Premium-Testphase ist abgelaufen. Du bist nun wieder Spielerrang.");
                }
            }
        }
    }

    /**
     * Adds XP to one job, turns each full 500 XP into a level up to 100,000, pays 0.5 + 0.5 ×
     * level coins plus rare and booster bonuses, rolls for a crate key, and saves. Example: level
     * 3 with 498 XP plus 5 reaches 503, so level 4 with 3 XP left, paying 0.5 + 2.0 = 2.5 coins.
     */
    private void addJobProgress(Player player, String jobName, double xpAmount) {
        UUID uuid = player.getUniqueId();
        jobLevels.putIfAbsent(uuid, new HashMap<>());
        jobXp.putIfAbsent(uuid, new HashMap<>());
        int level = jobLevels.get(uuid).getOrDefault(jobName, 0);
        double xp = jobXp.get(uuid).getOrDefault(jobName, 0.0) + xpAmount;

        boolean leveledUp = false;
        // A large XP gain can pass several levels in one call, since the loop subtracts 500 per
        // level.
        while (xp >= JOB_XP_PER_LEVEL && level < MAX_JOB_LEVEL) {
            xp -= JOB_XP_PER_LEVEL;
            level++;
            leveledUp = true;
        }
        if (level >= MAX_JOB_LEVEL) {
            level = MAX_JOB_LEVEL;
            xp = 0.0;
        }

        jobLevels.get(uuid).put(jobName, level);
        jobXp.get(uuid).put(jobName, xp);

        // Runs on every action at the current level; giveJobRewardOnce keeps a flag per reward, so
        // each milestone item is handed out once.
        checkJobMilestoneRewards(player, jobName, level);
        // Payment is based on the level after this action's level-ups.
        double earnedCoins = 0.5 + (level * 0.5);
        double rareBonus = 0.0;
        if (Math.random() < RARE_COIN_CHANCE) {
            // The rare bonus lies between 10 and 15 coins, chosen uniformly.
            rareBonus = 10.0 + (Math.random() * 5.0);
            earnedCoins += rareBonus;
        }
        double currentCoins = playerCoins.getOrDefault(uuid, 0.0);
        playerCoins.put(uuid, currentCoins + earnedCoins);

        addBoosterCoins(player, jobName);
        giveRareJobCrateKey(player, level);
        saveAllData();

        // The shown percentage is capped at 99, so it never reads 100% before the level changes.
        int xpPercent = (int) Math.min(99, Math.floor((xp / JOB_XP_PER_LEVEL) * 100));
        player.sendActionBar("§6" + jobName + " §8» §eLevel " + level + " §7| §a" + xpPercent + "% XP §8| §6+" + MONEY_FORMAT.format(earnedCoins) + " Coins");

        if (rareBonus > 0.0) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§d✦ §lGLÜCK! §7Du hast seltene §e" + MONEY_FORMAT.format(rareBonus) + " Coins §7Bonus erhalten!");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.8f);
        }

        if (leveledUp) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§a§lLEVEL UP! §7Dein Job §e" + jobName + " §7ist nun auf Level §6" + level + "§7!");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        }
    }

    /**
     * Only three level bands can yield a key: 0 to 20 beginner at 0.15%, 60 to 70 ultra at 0.12%,
     * 90 to 100 mystical at 0.08%. Example: level 65 rolls for an ultra key with a 0.0012 chance;
     * level 40 returns at once.
     */
    private void giveRareJobCrateKey(Player player, int level) {
        String crateType = null;
        double chance = 0.0;
        if (level >= 0 && level <= 20) { crateType = "beginner"; chance = BEGINNER_KEY_CHANCE; }
        else if (level >= 60 && level <= 70) { crateType = "ultra"; chance = ULTRA_KEY_CHANCE; }
        else if (level >= 90 && level <= 100) { crateType = "mystical"; chance = MYSTICAL_KEY_CHANCE; }
        else return;

        if (Math.random() < chance) {
            ItemStack key = createCrateKey(crateType);
            giveItemOrDrop(player, key);
            player.sendMessage("§8┃ §6CityBuild §8» §7§d✦ §lCRATE-SCHLÜSSEL! §7Du hast einen " + getCrateDisplayName(crateType) + " §7erhalten!");
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.8f);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        String worldName = player.getWorld().getName();

        if (worldName.equals("CityBuild")) {
            // Admins may break anywhere in CityBuild, roads and other players' plots included.
            if (player.hasPermission("citybuild.admin")) return;
            String plotKey = getPlotKeyAt(event.getBlock().getLocation());
            if (plotKey == null) {
                event.setCancelled(true);
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst auf der Straße nichts abbauen.");
                return;
            }
            if (!plots.containsKey(plotKey)) {
                event.setCancelled(true);
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst auf unbeanspruchten Grundstücken nichts abbauen.");
                return;
            }
            if (!hasPlotAccess(player, plotKey)) {
                event.setCancelled(true);
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast keine Rechte auf diesem Plot.");
            }
            return;
        }

        if (!worldName.equals("Farmwelt") && !worldName.equals("Farmwelt_nether") && !worldName.equals("Farmwelt_the_end")) return;

        Material mat = event.getBlock().getType();
        String name = mat.name();
        ItemStack tool = player.getInventory().getItemInMainHand();

        if (mat == Material.NETHER_QUARTZ_ORE && worldName.equals("Farmwelt_nether")) {
            if (hasSpecialItem(tool, "quartz_hunter")) {
                // Quartz Hunter has a 10% chance per quartz ore in the farm Nether to give 7 extra
                // quartz, into the Miner backpack from level 25.
                if (Math.random() < 0.10) {
                    int extraQuartz = 7;
                    ItemStack extra = new ItemStack(Material.QUARTZ, extraQuartz);
                    if (getJobLevel(player, "Miner") >= 25) {
                        addToJobBackpack(player, "Miner", extra);
                    } else {
                        giveItemOrDrop(player, extra);
                    }
                    player.sendMessage("§8┃ §6CityBuild §8» §7§f§lQuarz Hunter §7hat zusätzlich §f" + extraQuartz + " Netherquarz §7gefunden!");
                }
            }
        }

        if (getJobLevel(player, "Miner") >= 25 && isJobOre(mat)) {
            // getDrops with the tool and player gives the drops this break would make, Fortune
            // included; setDropItems(false) then stops the normal drop so nothing is doubled.
            Collection<ItemStack> drops = event.getBlock().getDrops(tool, player);
            if (!drops.isEmpty()) {
                event.setDropItems(false);
                for (ItemStack drop : drops) addToJobBackpack(player, "Miner", drop);
            }
        }

        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE")) {
            // The axe only fells trees when the broken block has no log below it, so a trunk is
            // felled from its lowest log.
            if (hasSpecialItem(tool, "woodcutter_axe") && isTreeBottom(event.getBlock())) {
                if (Math.random() < 0.10) {
                    // The event is cancelled because fellTree breaks this block itself together
                    // with the rest of the tree.
                    event.setCancelled(true);
                    fellTree(event.getBlock(), player);
                }
            }
        }

        // !isCancelled leaves out the felling case, where fellTree has already handled the drops.
        if (!event.isCancelled() && getJobLevel(player, "Holzfäller") >= 25 && (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE"))) {
            Collection<ItemStack> drops = event.getBlock().getDrops(tool, player);
            if (!drops.isEmpty()) {
                event.setDropItems(false);
                for (ItemStack drop : drops) addToJobBackpack(player, "Holzfäller", drop);
            }
        }

        // XP is given even when the break was turned into tree felling; other block types give no
        // job progress.
        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE")) {
            addJobProgress(player, "Holzfäller", 5.0);
        } else if (isJobOre(mat)) {
            addJobProgress(player, "Miner", 4.0);
        }
    }

    /**
     * Below level 25 the item goes straight to the inventory. Otherwise it first tops up similar
     * stacks, then fills empty slots, and gives back whatever does not fit. Example: 20 coal with
     * a slot holding 60 adds 4 there, and the other 16 go into the first empty slot.
     */
    private void addToJobBackpack(Player player, String jobName, ItemStack item) {
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) return;
        if (getJobLevel(player, jobName) < 25) {
            giveItemOrDrop(player, item);
            return;
        }

        ItemStack[] contents = getBackpackContents(player, jobName);
        int remaining = item.getAmount();

        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack existing = contents[i];
            if (existing != null && existing.getType() != Material.AIR && existing.isSimilar(item)) {
                // The stack limit is the smaller of the two items' limits, so a stack never
                // exceeds what the item allows.
                int max = Math.min(existing.getMaxStackSize(), item.getMaxStackSize());
                int free = max - existing.getAmount();
                if (free > 0) {
                    int add = Math.min(free, remaining);
                    existing.setAmount(existing.getAmount() + add);
                    remaining -= add;
                }
            }
        }

        for (int i = 0; i < contents.length && remaining > 0; i++) {
            if (contents[i] == null || contents[i].getType() == Material.AIR) {
                int add = Math.min(item.getMaxStackSize(), remaining);
                // Each new stack is a clone, so the stored stacks never share an object with the
                // caller's item.
                ItemStack newStack = item.clone();
                newStack.setAmount(add);
                contents[i] = newStack;
                remaining -= add;
            }
        }

        if (remaining > 0) {
            ItemStack leftover = item.clone();
            leftover.setAmount(remaining);
            giveItemOrDrop(player, leftover);
        }
    }

    /**
     * Only these ore blocks count for Miner XP and the Miner backpack; stone and other blocks give
     * nothing.
     */
    private boolean isJobOre(Material material) {
        return switch (material) {
            case COAL_ORE, DEEPSLATE_COAL_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE,
                 IRON_ORE, DEEPSLATE_IRON_ORE, GOLD_ORE, DEEPSLATE_GOLD_ORE,
                 REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE,
                 DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE,
                 NETHER_QUARTZ_ORE, NETHER_GOLD_ORE, ANCIENT_DEBRIS -> true;
            default -> false;
        };
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (!player.getWorld().getName().equals("CityBuild")) return;
        if (player.hasPermission("citybuild.admin")) return;
        String plotKey = getPlotKeyAt(event.getBlock().getLocation());
        if (plotKey == null) {
            event.setCancelled(true);
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst auf der Straße nichts platzieren.");
            return;
        }
        if (!plots.containsKey(plotKey)) {
            event.setCancelled(true);
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst auf unbeanspruchten Grundstücken nichts platzieren.");
            return;
        }
        if (!hasPlotAccess(player, plotKey)) {
            event.setCancelled(true);
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast keine Rechte auf diesem Plot.");
        }
    }

    @EventHandler
    public void onPlayerFish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        String worldName = player.getWorld().getName();
        if (!worldName.equals("Farmwelt") && !worldName.equals("Farmwelt_nether") && !worldName.equals("Farmwelt_the_end")) return;

        if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH) {
            addJobProgress(player, "Fischer", 20.0);
            if (getJobLevel(player, "Fischer") >= 25 && event.getCaught() instanceof Item caughtItem) {
                // The caught item entity is removed and a clone stored, so the fish does not also
                // fly to the player.
                ItemStack caught = caughtItem.getItemStack().clone();
                caughtItem.remove();
                addToJobBackpack(player, "Fischer", caught);
            }
            // Each catch in the farm worlds has a separate 5% chance for a beginner crate key.
            if (Math.random() < 0.05) {
                giveItemOrDrop(player, createCrateKey("beginner"));
                player.sendMessage("§8┃ §6CityBuild §8» §7§a§lANGEL-GLÜCK! §7Du hast einen §aBeginner Crate Schlüssel §7geangelt!");
            }
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Only kills by a player in a farm world count; from Jäger level 25 all drops go to the
        // backpack and the normal drop list is emptied.
        if (event.getEntity().getKiller() instanceof Player player) {
            String worldName = player.getWorld().getName();
            if (!worldName.equals("Farmwelt") && !worldName.equals("Farmwelt_nether") && !worldName.equals("Farmwelt_the_end")) return;

            addJobProgress(player, "Jäger", 10.0);
            if (getJobLevel(player, "Jäger") >= 25) {
                // Iterates over a copy because the drop list is cleared right after.
                for (ItemStack item : new ArrayList<>(event.getDrops())) addToJobBackpack(player, "Jäger", item);
                event.getDrops().clear();
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        String title = event.getView().getTitle();
        if (isJobBackpack(title)) {
            String job = getBackpackJobFromTitle(title);
            if (job != null) saveOpenBackpack(player, job, event.getInventory());
            return;
        }
        if (isTrashMenu(title)) event.getInventory().clear();
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        // Only the plot flag menu blocks dragging; the other menus rely on click cancelling.
        if (event.getView().getTitle().equals("§8» §6Plot Einstellungen")) event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        String title = event.getView().getTitle();

        // Raw slots 11, 13 and 15 pick permanent, one week or one year; 22 cancels. Any other
        // click also ends the pending choice, so the next click in the menu only closes it.
        if (title.equals("§8✦ §cBan-Menü §8✦")) {
            event.setCancelled(true);
            UUID targetUUID = pendingBanTargets.get(p.getUniqueId());
            if (targetUUID == null) {
                p.closeInventory();
                return;
            }

            int slot = event.getRawSlot();
            if (slot == 22) {
                pendingBanTargets.remove(p.getUniqueId());
                p.closeInventory();
                return;
            }

            if (slot == 11) {
                executeBan(p, targetUUID, "Permanent", 0); 
            } else if (slot == 13) {
                // A week is 604,800,000 ms and a year 365 days, 31,536,000,000 ms; 0 tells
                // executeBan to make the ban permanent.
                executeBan(p, targetUUID, "für eine Woche", 7L * 24 * 60 * 60 * 1000L); 
            } else if (slot == 15) {
                executeBan(p, targetUUID, "für ein Jahr", 365L * 24 * 60 * 60 * 1000L); 
            }

            pendingBanTargets.remove(p.getUniqueId());
            return;
        }
        
        // --- Rucksack Auswahl ---
        if (isBackpackSelection(title)) {
            event.setCancelled(true);
            // The four jobs sit in slots 10, 12, 14 and 16, the same layout
            // openBackpackSelectionGUI draws.
            String job = switch (event.getRawSlot()) {
                case 10 -> "Fischer";
                case 12 -> "Jäger";
                case 14 -> "Holzfäller";
                case 16 -> "Miner";
                default -> null;
            };
            if (job != null) openJobBackpack(p, job);
            return;
        }

        if (isJobBackpack(title)) return; // Job-Rucksäcke sind frei für Items
        if (isTrashMenu(title)) return; // Papierkorb ist frei für Items

        if (isBoosterMenu(title)) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;
            // The slot, not the clicked item, selects the booster type, matching the positions in
            // openBoosterGUI.
            String type = getBoosterTypeFromSlot(event.getRawSlot());
            if (type == null) return;
            activateBooster(p, type);
            return;
        }

        if (isCrateMenu(title)) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;
            String type = switch (event.getRawSlot()) {
                case CRATE_GUI_SLOT_BEGINNER -> "beginner";
                case CRATE_GUI_SLOT_ULTRA -> "ultra";
                case CRATE_GUI_SLOT_MYSTICAL -> "mystical";
                default -> null;
            };
            if (type == null) return;
            // While this player's animation still runs, the click is ignored and the key kept.
            if (activeCrateAnimations.contains(p.getUniqueId())) return;
            // The key is taken from the activated count before the animation starts, so it is
            // spent even if the player leaves before the reward is handed out.
            if (!consumeActivatedCrateKey(p, type)) {
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast keinen aktivierten " + getCrateDisplayName(type) + "§c.");
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.7f);
                return;
            }
            // add returns false if the player is already in the set; the earlier contains check
            // normally makes this a second guard.
            if (!activeCrateAnimations.add(p.getUniqueId())) return;
            startCrateAnimation(p, type);
            return;
        }
        if (isCrateAnimation(title)) {
            event.setCancelled(true);
            return;
        }
        if (isCrateReward(title)) {
            event.setCancelled(true);
            return;
        }

        // --- Farmwelt GUI Klick Logik (Teleportation) ---
        if (title.equals("§8✦ §2Farmwelt §8✦")) {
            event.setCancelled(true); // Verhindert das Entwenden der Itemstacks
            ItemStack clicked = event.getCurrentItem();
            // Raw slots from 27 on are the player's own inventory below the menu.
            if (clicked == null || clicked.getType() == Material.AIR || event.getRawSlot() >= 27) return;

            // The clicked material decides the destination: grass for the farm world, netherrack
            // for the farm Nether, the portal frame only explains how to reach the End.
            if (clicked.getType() == Material.GRASS_BLOCK) { // Farmwelt
                World fw = Bukkit.getWorld("Farmwelt");
                if (fw != null) {
                    p.closeInventory();
                    p.teleport(fw.getSpawnLocation());
                    p.sendMessage("§8┃ §6CityBuild §8» §7§aDu wurdest in die Farmwelt teleportiert.");
                }
            } else if (clicked.getType() == Material.NETHERRACK) { // Nether
                World nw = Bukkit.getWorld("Farmwelt_nether");
                if (nw != null) {
                    p.closeInventory();
                    p.teleport(nw.getSpawnLocation());
                    p.sendMessage("§8┃ §6CityBuild §8» §7§cDu wurdest in den Nether teleportiert.");
                }
            } else if (clicked.getType() == Material.END_PORTAL_FRAME) { // The End Info
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDas End kannst du nur über das End-Portal in der Farmwelt betreten.");
            }
            return;
        }

        // --- Rang & Premium Shop Menü ---
        if (title.equals("§8» §6Ränge & Premium Shop")) {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            UUID uuid = p.getUniqueId();

            // A lasting rank (lifetime Premium or a team rank, without an expiry) is kept: each
            // offer would replace it with Premium, and the test rank and the 30 days then run out.
            if ((slot == 11 || slot == 13 || slot == 15) && !getPlayerRank(uuid).equalsIgnoreCase("Spieler") && !premiumExpirations.containsKey(uuid)) {
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast bereits einen dauerhaften Rang!");
                return;
            }

            if (slot == 11) { // Test-Premiumrang 30 Tage kostenlos
                if (hasUsedTestRank.getOrDefault(uuid, false)) {
                    p.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast den Test-Rang bereits einmalig genutzt!");
                    return;
                }
                
                // The flag is set before the rank, so the free test can be taken only once per
                // player.
                hasUsedTestRank.put(uuid, true);
                playerRanks.put(uuid, "Premium");
                // 30 days are 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
                long expireTime = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000); // 30 Tage
                premiumExpirations.put(uuid, expireTime);
                
                updatePlayerTabAndName(p);
                updateOverheadDisplay(p);
                p.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast erfolgreich den kostenlosen 30-Tage Test-Premiumrang aktiviert!");
                p.closeInventory();
            } else if (slot == 13) { // Premium 30 Tage für 200k Coins
                double cost = 200000.0;
                double balance = playerCoins.getOrDefault(uuid, 0.0);
                
                if (balance < cost) {
                    p.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du nicht genug Coins! (Benötigt: §6200.000,00 Coins§c)");
                    return;
                }
                
                // Buying 30 days while a test or earlier 30-day rank runs replaces its expiry with
                // 30 days from now rather than adding to it.
                playerCoins.put(uuid, balance - cost);
                playerRanks.put(uuid, "Premium");
                long expireTime = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000); // 30 Tage
                premiumExpirations.put(uuid, expireTime);
                
                updatePlayerTabAndName(p);
                p.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast erfolgreich Premium für 30 Tage gekauft!");
                p.closeInventory();
            } else if (slot == 15) { // Premium Lifetime für 1.5 Mio
                double cost = 1500000.0;
                double balance = playerCoins.getOrDefault(uuid, 0.0);
                
                if (balance < cost) {
                    p.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du nicht genug Coins! (Benötigt: §61.500.000,00 Coins§c)");
                    return;
                }
                
                playerCoins.put(uuid, balance - cost);
                playerRanks.put(uuid, "Premium");
                premiumExpirations.remove(uuid); // Löschen = Lifetime/Ewig
                
                updatePlayerTabAndName(p);
                p.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast erfolgreich Lifetime-Premium gekauft!");
                p.closeInventory();
            }
            return;
        }

        // --- Auktionshaus GUI Klick-Sperre & Logik ---
        if (title.contains("§8» §6Auktionshaus")) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR || clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) return;
            
            int slot = event.getRawSlot();
            // The title ends in "(Seite N)"; page N shows the listings from (N - 1) * 45 on.
            int page = Integer.parseInt(title.substring(title.lastIndexOf(' ') + 1, title.length() - 1)) - 1;
            // Slots from 45 upward belong to the page buttons and never index a listing; from 54
            // on they are the player's own inventory below the menu.
            if (slot >= 54) return;
            if (slot >= 45) { // Seiten-Buttons: Vorher in Slot 45, Nachher in Slot 53
                // Glass in the bottom row was filtered out above, so only the arrows in slots 45
                // and 53 reach here, and they exist only when that page exists.
                openAuctionHouseGUI(p, slot == 45 ? page - 1 : page + 1);
                return;
            }
            
            // The page and the clicked slot index the listings in LinkedHashMap insertion order,
            // so the list is rebuilt on every click to match the current listings.
            List<AuctionItem> auctions = new ArrayList<>(auctionHouse.values());
            // Example: page index 2 and slot 10 give 2 × 45 + 10 = 100, the 101st listing in
            // insertion order.
            int index = page * 45 + slot;
            if (index < auctions.size()) {
                AuctionItem auc = auctions.get(index);
                
                // Wenn es das eigene Item ist -> Abhängen (Entfernen)
                if (auc.getSellerUUID().equals(p.getUniqueId())) {
                    if (event.isRightClick()) { // Rechtsklick zum Herausnehmen
                        // Right-clicking one's own listing removes it and returns the item; there
                        // is no fee.
                        auctionHouse.remove(auc.getAuctionId());
                        giveItemOrDrop(p, auc.getItem());
                        saveAllData();
                        p.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast dein Item aus der Auktion zurückgenommen.");
                        openAuctionHouseGUI(p, 0);
                    } else {
                        p.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dein eigenes Item nicht kaufen! Nutze einen Rechtsklick zum Herausnehmen.");
                    }
                } else {
                    // Kauf-Logik bei Linksklick
                    if (event.isLeftClick()) {
                        // A left click buys at once without a confirmation step.
                        double buyerBalance = playerCoins.getOrDefault(p.getUniqueId(), 0.0);
                        if (buyerBalance < auc.getPrice()) {
                            p.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du nicht genug Coins!");
                            return;
                        }
                        
                        // Kaufvorgang abwickeln
                        playerCoins.put(p.getUniqueId(), buyerBalance - auc.getPrice());
                        
                        // Geld dem Verkäufer gutschreiben
                        double sellerBalance = playerCoins.getOrDefault(auc.getSellerUUID(), 0.0);
                        // The seller is paid even while offline; the balance is stored by UUID.
                        playerCoins.put(auc.getSellerUUID(), sellerBalance + auc.getPrice());
                        
                        // Item den Auktionen entfernen und dem Käufer geben
                        auctionHouse.remove(auc.getAuctionId());
                        giveItemOrDrop(p, auc.getItem());
                        saveAllData();
                        
                        p.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast das Item für §e" + MONEY_FORMAT.format(auc.getPrice()) + " Coins §agekauft!");
                        
                        // Verkäufer benachrichtigen falls online
                        Player seller = Bukkit.getPlayer(auc.getSellerUUID());
                        if (seller != null && seller.isOnline()) {
                            seller.sendMessage("§8┃ §6CityBuild §8» §7§aDein Item wurde von §e" + p.getName() + " §afür §6" + MONEY_FORMAT.format(auc.getPrice()) + " Coins §agekauft!");
                        }
                        
                        // The menu reopens on the first page, since the listing positions have
                        // shifted.
                        openAuctionHouseGUI(p, 0);
                    }
                }
            }
            return;
        }
        
        if (title.equals("§8✦ §6Titel §8✦")) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR || !clicked.hasItemMeta()) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null) return;
            // The title id comes from the item's data tag set by createTitleMenuItem, not from its
            // name.
            String id = meta.getPersistentDataContainer().get(new NamespacedKey(this, "title_id"), PersistentDataType.STRING);
            if (id == null) return;
            // Checked again at click time, because the menu may have been opened while the
            // requirement was still met.
            if (!isTitleUnlocked(p, id)) {
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDieser Titel ist für dich noch gesperrt.");
                return;
            }
            selectedTitles.put(p.getUniqueId(), id);
            saveAllData();
            updateOverheadDisplay(p);
            p.closeInventory();
            p.sendMessage("§8┃ §6CityBuild §8» §7" + ("none".equals(id) ? "§7Dein Titel wurde entfernt." : "§aDu hast den Titel " + getTitleDisplay(p.getUniqueId()) + " §aausgewählt."));
            return;
        }

        if (title.equals("§8» §6Plot Einstellungen")) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;
            // Ownership is checked again at click time, because the player may have walked off the
            // plot while the menu was open.
            String plotKey = getPlotKeyAt(p.getLocation());
            if (plotKey == null || !plots.containsKey(plotKey) || !plots.get(plotKey).equals(p.getUniqueId())) {
                p.closeInventory();
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDu bist nicht mehr auf deinem eigenen Plot.");
                return;
            }
            // The slot decides the flag, matching the positions openFlagsGUI uses.
            switch (event.getRawSlot()) {
                case 2 -> togglePlotFlag(p, plotKey, "mob_spawn");
                case 4 -> togglePlotFlag(p, plotKey, "mob_damage");
                case 6 -> togglePlotFlag(p, plotKey, "entry");
                case 8 -> togglePlotFlag(p, plotKey, "fly");
                default -> {
                }
            }
            return;
        }

        if (title.equals("§8✦ §6Öffentliche Plot-Warps §8✦")) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR || !clicked.hasItemMeta()) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null) return;
            String warpPlotKey = meta.getPersistentDataContainer().get(new NamespacedKey(this, "plot_warp"), PersistentDataType.STRING);
            if (warpPlotKey == null) return;

            // The warp can have been deleted, or its plot given up, since the menu was drawn.
            PlotWarp warp = plotWarps.get(warpPlotKey);
            if (warp == null || !plots.containsKey(warpPlotKey)) {
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDieser Warp ist nicht mehr verfügbar.");
                openPlotWarpsGUI(p);
                return;
            }
            Location destination = warp.location.clone();
            // A location whose world is not loaded cannot be teleported to.
            if (destination.getWorld() == null) {
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDie Warp-Welt ist nicht verfügbar.");
                return;
            }
            p.closeInventory();
            p.teleport(destination);
            p.sendMessage("§8┃ §6CityBuild §8» §7§aDu wurdest zu §e" + warp.name + " §ain das Plot von §e" + Bukkit.getOfflinePlayer(plots.get(warpPlotKey)).getName() + " §ateleportiert.");
            return;
        }

        // --- Jobs Menü ---
        if (title.equals("§8» §6Deine Jobs & Fortschritt")) {
            event.setCancelled(true);
            return;
        }

        // --- Grundstücke Menü ---
        if (title.equals("§8» §6Deine Grundstücke")) {
            event.setCancelled(true);
            if (event.getCurrentItem() != null && event.getCurrentItem().hasItemMeta()) {
                String name = event.getCurrentItem().getItemMeta().getDisplayName();
                if (name.contains("Plot §8▪ §e")) {
                    // Teleportiert gezielt zum Zentrum des angeklickten Plots
                    String plotKey = name.replace("§a§lPlot §8▪ §e", "").replaceAll("§[0-9a-fk-or]", "").trim();
                    String[] parts = plotKey.split(",");
                    int x = Integer.parseInt(parts[0]) * 35 + 15;
                    int z = Integer.parseInt(parts[1]) * 35 + 15;
                    
                    World pw = Bukkit.getWorld("CityBuild");
                    if (pw != null) {
                        p.teleport(new Location(pw, x, 65, z));
                        p.sendMessage("§8┃ §6CityBuild §8» §7§aTeleportiert zu Plot §e" + plotKey + "§a.");
                        p.closeInventory();
                    }
                }
            }
        }
    }

    // --- Booster GUI ---
    private void openBoosterGUI(Player p) {
        // The four boosters sit in slots 10, 12, 14 and 16, matching getBoosterTypeFromSlot.
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §6Booster §8✦");
        fillCrateBackground(inv);
        inv.setItem(10, createBoosterItem(Material.ELYTRA, "fly", "§b§lFly Booster", "§7Alle Spieler können in der CityBuild-Plotwelt fliegen."));
        inv.setItem(12, createBoosterItem(Material.DIAMOND_PICKAXE, "mining", "§e§lMining Booster", "§7Miner erhalten Eile I und +30 Coins pro Miner-Aktion."));
        inv.setItem(14, createBoosterItem(Material.DIAMOND_AXE, "woodcutter", "§2§lHolzfäller Booster", "§7Holzfäller erhalten Eile I und +30 Coins pro Holz-Aktion."));
        inv.setItem(16, createBoosterItem(Material.FISHING_ROD, "fishing", "§9§lFischer Booster", "§7Fischer erhalten zusätzlich Glück I und +30 Coins pro Angel-Aktion."));
        p.openInventory(inv);
    }

    /**
     * Builds a booster button showing its price, duration and either the remaining active time or
     * a prompt; the type is tagged in the item's data container.
     */
    private ItemStack createBoosterItem(Material icon, String type, String name, String description) {
        ItemStack item = new ItemStack(icon);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(name);
        Long expire = activeBoosters.get(type);
        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§8» §fPreis: §610.000 Coins");
        lore.add("§8» §fDauer: §e30 Minuten");
        lore.add("§8» §f" + description);
        lore.add("§7");
        lore.add(expire != null && expire > System.currentTimeMillis()
                ? "§aAktiv für: §e" + formatCooldown(expire - System.currentTimeMillis())
                : "§eKlicke zum Aktivieren");
        meta.getPersistentDataContainer().set(boosterTypeData, PersistentDataType.STRING, type);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private String getBoosterTypeFromSlot(int slot) {
        return switch (slot) {
            case 10 -> "fly";
            case 12 -> "mining";
            case 14 -> "woodcutter";
            case 16 -> "fishing";
            default -> null;
        };
    }

    private boolean isBoosterMenu(String title) {
        return "§8✦ §6Booster §8✦".equals(title);
    }

    /**
     * Also removes the booster once its time has passed, so every caller sees expiry without
     * waiting for updateBoosters.
     */
    private boolean isBoosterActive(String type) {
        Long expire = activeBoosters.get(type);
        if (expire == null) return false;
        if (expire <= System.currentTimeMillis()) {
            activeBoosters.remove(type);
            return false;
        }
        return true;
    }

    /**
     * A booster serves the whole server; buying one while the same type runs is refused, so its
     * time cannot be extended.
     */
    private void activateBooster(Player player, String boosterType) {
        if (isBoosterActive(boosterType)) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDieser Booster ist bereits aktiv.");
            return;
        }
        double coins = playerCoins.getOrDefault(player.getUniqueId(), 0.0);
        if (coins < BOOSTER_PRICE) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast nicht genug Coins. Ein Booster kostet §610.000 Coins§c.");
            return;
        }
        playerCoins.put(player.getUniqueId(), coins - BOOSTER_PRICE);
        long expiry = System.currentTimeMillis() + BOOSTER_DURATION_MS;
        activeBoosters.put(boosterType, expiry);
        player.closeInventory();
        player.sendMessage("§8┃ §6CityBuild §8» §7§aDer " + getBoosterName(boosterType) + " §awurde für §e30 Minuten §aaktiviert!");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0F, 1.4F);
        // Effects are applied at once instead of waiting for the next second's update.
        updateBoosterEffects();
        saveAllData();
    }

    private String getBoosterName(String boosterType) {
        switch (boosterType) {
            case FLY_BOOSTER_TYPE:
                return "§bFly Booster";
            case MINING_BOOSTER_TYPE:
                return "§eMining Booster";
            case WOODCUTTER_BOOSTER_TYPE:
                return "§2Holzfäller Booster";
            case FISHING_BOOSTER_TYPE:
                return "§9Fischer Booster";
            default:
                return "Booster";
        }
    }

    /**
     * Runs every second: removes lapsed boosters, reapplies booster effects to all online players,
     * and saves only when something ran out.
     */
    private void updateBoosters() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Map.Entry<String, Long>> iterator = activeBoosters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            if (entry.getValue() <= now) {
                iterator.remove();
                changed = true;
            }
        }
        updateBoosterEffects();
        if (changed) saveAllData();
    }

    /**
     * Applies the server-wide booster effects every second: flight in CityBuild according to plot
     * flags, Haste and Speed for players with any Miner or Holzfäller level, Luck for players with
     * any Fischer level.
     */
    private void updateBoosterEffects() {
        boolean flyBoost = isBoosterActive(FLY_BOOSTER_TYPE);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Inside CityBuild with the fly booster active, flight is granted only where
            // isFlyAllowedOnPlot allows it.
            if (flyBoost && player.getWorld().getName().equals(CITYBUILD_WORLD) && isFlyAllowedOnPlot(player)) {
                player.setAllowFlight(true);
            } else if (flyBoost && player.getWorld().getName().equals(CITYBUILD_WORLD) && !isFlyAllowedOnPlot(player)) {
                player.setFlying(false);
                player.setAllowFlight(false);
            } else if (!flyBoost && !flyPassExpirations.containsKey(player.getUniqueId())
                    && player.getWorld().getName().equals(CITYBUILD_WORLD) && !player.hasPermission("citybuild.fly") && !canUseFly(player)) {
                player.setAllowFlight(false);
            }

            boolean speedEffect = (isBoosterActive(MINING_BOOSTER_TYPE) && getJobLevel(player, JOB_MINER) > 0)
                    || (isBoosterActive(WOODCUTTER_BOOSTER_TYPE) && getJobLevel(player, JOB_HOLZFAELLER) > 0);
            if (speedEffect) {
                // 40-tick effects at amplifier 0 (level I), refreshed every 20 ticks, never lapse
                // while the booster runs; they are ambient and without particles.
                player.addPotionEffect(new PotionEffect(PotionEffectType.FAST_DIGGING, 40, 0, true, false, true));
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 0, true, false, true));
            } else {
                // Removes Haste and Speed whatever their source, so potion or beacon effects of
                // those types are also cleared for players without a running booster.
                player.removePotionEffect(PotionEffectType.FAST_DIGGING);
                player.removePotionEffect(PotionEffectType.SPEED);
            }

            boolean luckEffect = isBoosterActive(FISHING_BOOSTER_TYPE) && getJobLevel(player, JOB_FISCHER) > 0;
            if (luckEffect) player.addPotionEffect(new PotionEffect(PotionEffectType.LUCK, 40, 0, true, false, true));
            else player.removePotionEffect(PotionEffectType.LUCK);
        }
    }

    /**
     * Runs every second. A lapsed pass is removed, and flight is withdrawn in CityBuild unless a
     * fly booster or the fly permission still allows it; a running pass keeps flight on or off
     * according to the current plot's fly flag.
     */
    private void updateFlyPasses() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = flyPassExpirations.entrySet().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (entry.getValue() <= now) {
                if (player != null && player.isOnline() && player.getWorld().getName().equals(CITYBUILD_WORLD)
                        && !isBoosterActive(FLY_BOOSTER_TYPE) && !player.hasPermission("citybuild.fly")) {
                    player.setAllowFlight(false);
                    player.setFlying(false);
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDeine Fly-Rechte sind abgelaufen.");
                }
                iterator.remove();
                changed = true;
            } else if (player != null && player.isOnline() && player.getWorld().getName().equals(CITYBUILD_WORLD)) {
                if (isFlyAllowedOnPlot(player)) player.setAllowFlight(true);
                else {
                    player.setFlying(false);
                    player.setAllowFlight(false);
                }
            }
        }
        if (changed) saveAllData();
    }

    /**
     * Adds a flat 30 coins per job action while that job's booster runs; Jäger has no booster, so
     * its actions never get the bonus.
     */
    private void addBoosterCoins(Player player, String jobName) {
        String boosterType;
        switch (jobName) {
            case JOB_MINER:
                boosterType = MINING_BOOSTER_TYPE;
                break;
            case JOB_HOLZFAELLER:
                boosterType = WOODCUTTER_BOOSTER_TYPE;
                break;
            case JOB_FISCHER:
                boosterType = FISHING_BOOSTER_TYPE;
                break;
            default:
                boosterType = null;
                break;
        }

        if (boosterType == null || !isBoosterActive(boosterType)) return;
        UUID uuid = player.getUniqueId();
        playerCoins.put(uuid, playerCoins.getOrDefault(uuid, 0.0) + BOOSTER_REWARD_AMOUNT);
        player.sendActionBar("§6" + jobName + " Booster §8» §a+" + (int) BOOSTER_REWARD_AMOUNT + " Coins");
    }

    /**
     * The minutes are stored in the item's data tag and read back on right-click; the label only
     * recognises 120 and 30, and any other value is labelled as 24 hours.
     */
    private ItemStack createFlyPass(int minutes) {
        ItemStack pass = new ItemStack(Material.PAPER);
        ItemMeta meta = pass.getItemMeta();
        if (meta != null) {
            String label;
            if (minutes == FLY_PASS_MEDIUM_MINUTES) {
                label = "2 Stunden";
            } else if (minutes == FLY_PASS_SMALL_MINUTES) {
                label = "30 Minuten";
            } else {
                label = "24 Stunden";
            }
            meta.setDisplayName("§3§l" + label + " Fly Rechte");
            meta.setLore(Arrays.asList("§7", "§8» §fRechtsklick zum Aktivieren", "§8» §fDauer: §e" + label, "§7"));
            meta.getPersistentDataContainer().set(flyPassData, PersistentDataType.INTEGER, minutes);
            pass.setItemMeta(meta);
        }
        return pass;
    }

    /**
     * Shows how many activated keys of each type the player has; clicking a crate consumes one of
     * them in onInventoryClick.
     */
    private void openCrateGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, CRATE_GUI_SIZE, "§8✦ §6Crates §8✦");
        fillCrateBackground(inv);

        inv.setItem(CRATE_GUI_SLOT_BEGINNER, createCrateMenuItem(
                Material.CHEST,
                "§a§lBeginner Crate",
                "§7Die Einsteiger-Crate",
                "",
                "§8» §fAktivierte Schlüssel: §a" + getActivatedCrateKeys(player, CRATE_KEY_BEGINNER),
                "§8» §fUltra-Schlüssel-Chance: §a5%",
                "",
                "§eKlicke zum Öffnen"
        ));

        inv.setItem(CRATE_GUI_SLOT_ULTRA, createCrateMenuItem(
                Material.ENDER_CHEST,
                "§b§lUltra Crate",
                "§7Deutlich bessere Belohnungen",
                "",
                "§8» §fAktivierte Schlüssel: §b" + getActivatedCrateKeys(player, CRATE_KEY_ULTRA),
                "§8» §fMystischer-Schlüssel-Chance: §a3%",
                "",
                "§eKlicke zum Öffnen"
        ));

        inv.setItem(CRATE_GUI_SLOT_MYSTICAL, createCrateMenuItem(
                Material.SHULKER_BOX,
                "§5§lMystische Crate",
                "§7Die seltenste und stärkste Crate",
                "",
                "§8» §fAktivierte Schlüssel: §5" + getActivatedCrateKeys(player, CRATE_KEY_MYSTICAL),
                "§8» §fHochwertige Belohnungen",
                "",
                "§eKlicke zum Öffnen"
        ));
        player.openInventory(inv);
    }

    private void fillCrateBackground(Inventory inv) {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            filler.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }
    }

    private ItemStack createCrateMenuItem(Material material, String displayName, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Lowercases the type first, so the stored and typed spellings map to the same name; unknown
     * types get a generic key name.
     */
    private String getCrateDisplayName(String crateType) {
        switch (crateType.toLowerCase()) {
            case CRATE_KEY_BEGINNER:
                return "§aBeginner Crate §7Schlüssel";
            case CRATE_KEY_ULTRA:
                return "§bUltra Crate §7Schlüssel";
            case CRATE_KEY_MYSTICAL:
                return "§5Mystischer Crate §7Schlüssel";
            default:
                return "§fCrate-Schlüssel";
        }
    }

    /**
     * The type is stored lowercased in the key's data tag, which onPlayerInteract reads when the
     * key is redeemed.
     */
    private ItemStack createCrateKey(String crateType) {
        ItemStack key = new ItemStack(Material.TRIPWIRE_HOOK);
        ItemMeta meta = key.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(getCrateDisplayName(crateType));
            meta.setLore(Arrays.asList("§7", "§8» §fÖffne §e/crate", "§8» §fRechtsklick: §aEinlösen/aktivieren", "§7"));
            meta.getPersistentDataContainer().set(crateKeyData, PersistentDataType.STRING, crateType.toLowerCase());
            key.setItemMeta(meta);
        }
        return key;
    }

    private ItemStack createCoinVoucher(int coins) {
        ItemStack voucher = new ItemStack(Material.PAPER);
        ItemMeta meta = voucher.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6§lCoin-Gutschein §8» §e" + MONEY_FORMAT.format(coins) + " Coins");
            meta.setLore(Arrays.asList(
                    "§7",
                    "§8» §fRechtsklick zum Einlösen",
                    "§8» §fWert: §6" + MONEY_FORMAT.format(coins) + " Coins",
                    "§7"
            ));
            // The coin value sits in the data tag, so the voucher is redeemed by that value and
            // not by its displayed name.
            meta.getPersistentDataContainer().set(coinVoucherData, PersistentDataType.INTEGER, coins);
            voucher.setItemMeta(meta);
        }
        return voucher;
    }

    /**
     * addItem returns the parts that did not fit by slot; each of them is dropped at the player's
     * feet.
     */
    private void giveItemOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * Draws a number from 0 to 9,999 and maps it to prize bands. Rolls 0 to 599 give the three
     * special items to every crate type (2% each). Beginner then runs: fly passes 1.5% each, ultra
     * key 0.5%, vouchers 12%, iron 16%, gold 14%, diamonds 15%, emeralds 12%, golden apple 10%, XP
     * bottles 5%, iron blocks 5%.
     */
    private ItemStack rollCrateReward(String crateType) {
        int roll = new Random().nextInt(LOOT_ROLL_LIMIT);
        if (roll < 200) return createDiamondCap();
        if (roll < 400) return createQuartzHunter();
        if (roll < 600) return createRobinDagger();

        if (crateType.equals(CRATE_KEY_BEGINNER)) {
            if (roll < 750) return createFlyPass(FLY_PASS_SMALL_MINUTES);
            if (roll < 900) return createFlyPass(FLY_PASS_MEDIUM_MINUTES);
            if (roll < 1050) return createFlyPass(FLY_PASS_LARGE_MINUTES);
            if (roll < 1100) return createCrateKey(CRATE_KEY_ULTRA);
            // The voucher value is 20,000 plus 0 to 80,000, so 20,000 to 100,000 inclusive.
            if (roll < 2300) return createCoinVoucher(COIN_VOUCHER_MIN + new Random().nextInt(COIN_VOUCHER_MAX - COIN_VOUCHER_MIN + 1));
            // nextInt(17) gives 0 to 16, so 16 to 32 iron ingots.
            if (roll < 3900) return new ItemStack(Material.IRON_INGOT, 16 + new Random().nextInt(17));
            if (roll < 5300) return new ItemStack(Material.GOLD_INGOT, 8 + new Random().nextInt(9));
            if (roll < 6800) return new ItemStack(Material.DIAMOND, 2 + new Random().nextInt(5));
            if (roll < 8000) return new ItemStack(Material.EMERALD, 4 + new Random().nextInt(9));
            if (roll < 9000) return new ItemStack(Material.GOLDEN_APPLE, 1);
            if (roll < 9500) return new ItemStack(Material.EXPERIENCE_BOTTLE, 16 + new Random().nextInt(17));
            return new ItemStack(Material.IRON_BLOCK, 2 + new Random().nextInt(4));
        }

        if (crateType.equals(CRATE_KEY_ULTRA)) {
            // Ultra bands start at 600, after the special items: small fly pass 5%, medium and
            // large 2% each, mystical key 1% (1500 to 1599), vouchers 7%.
            if (roll < 1100) return createFlyPass(FLY_PASS_SMALL_MINUTES);
            if (roll < 1300) return createFlyPass(FLY_PASS_MEDIUM_MINUTES);
            if (roll < 1500) return createFlyPass(FLY_PASS_LARGE_MINUTES);
            if (roll < 1600) return createCrateKey(CRATE_KEY_MYSTICAL);
            // nextInt(100001) adds 0 to 100,000, so ultra vouchers are worth 40,000 to 140,000
            // coins.
            if (roll < 2300) return createCoinVoucher(40000 + new Random().nextInt(100001));
            if (roll < 3600) return new ItemStack(Material.DIAMOND_BLOCK, 2 + new Random().nextInt(4));
            if (roll < 4900) return new ItemStack(Material.EMERALD_BLOCK, 2 + new Random().nextInt(4));
            if (roll < 6200) return new ItemStack(Material.GOLD_BLOCK, 4 + new Random().nextInt(5));
            if (roll < 7600) return new ItemStack(Material.NETHERITE_SCRAP, 2 + new Random().nextInt(4));
            if (roll < 8700) return new ItemStack(Material.GOLDEN_APPLE, 2 + new Random().nextInt(3));
            if (roll < 9500) return new ItemStack(Material.EXPERIENCE_BOTTLE, 32 + new Random().nextInt(33));
            return new ItemStack(Material.NETHERITE_INGOT, 1 + new Random().nextInt(2));
        }

        // mystical, from 600 on as above: small fly pass 5%, medium and large 2% each, vouchers 3%
        if (roll < 1100) return createFlyPass(FLY_PASS_SMALL_MINUTES);
        if (roll < 1300) return createFlyPass(FLY_PASS_MEDIUM_MINUTES);
        if (roll < 1500) return createFlyPass(FLY_PASS_LARGE_MINUTES);
        // Mystical vouchers are worth 60,000 plus 0 to 140,000, so up to 200,000 coins.
        if (roll < 1800) return createCoinVoucher(60000 + new Random().nextInt(140001));
        if (roll < 2700) return new ItemStack(Material.NETHERITE_INGOT, 1 + new Random().nextInt(3));
        if (roll < 4000) return new ItemStack(Material.NETHERITE_BLOCK, 1);
        if (roll < 5300) return new ItemStack(Material.DIAMOND_BLOCK, 4 + new Random().nextInt(5));
        if (roll < 6500) return new ItemStack(Material.EMERALD_BLOCK, 4 + new Random().nextInt(5));
        if (roll < 7600) return new ItemStack(Material.BEACON, 1);
        if (roll < 8500) return new ItemStack(Material.ELYTRA, 1);
        if (roll < 9300) return new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 1);
        if (roll < 9700) return new ItemStack(Material.SHULKER_BOX, 1);
        return new ItemStack(Material.NETHER_STAR, 1);
    }

    /**
     * The last argument true lets enchantment levels go beyond the normal maximum; the data tag
     * marks the item as this special helmet.
     */
    private ItemStack createDiamondCap() {
        ItemStack item = new ItemStack(Material.DIAMOND_HELMET);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§b§3§lDiamond Cap");
        meta.setLore(Arrays.asList("§cVorsicht mit dieser Macht!"));
        meta.addEnchant(Enchantment.PROTECTION_ENVIRONMENTAL, 10, true);
        meta.addEnchant(Enchantment.DURABILITY, 10, true);
        meta.addEnchant(Enchantment.PROTECTION_FIRE, 10, true);
        meta.addEnchant(Enchantment.PROTECTION_EXPLOSIONS, 10, true);
        meta.addEnchant(Enchantment.MENDING, 1, true);
        meta.getPersistentDataContainer().set(specialItemData, PersistentDataType.STRING, "diamond_cap");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Holding this pickaxe, tagged "quartz_hunter", enables the quartz bonus checked in
     * onBlockBreak.
     */
    private ItemStack createQuartzHunter() {
        ItemStack item = new ItemStack(Material.IRON_PICKAXE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§b§k||§f§lQuarz Hunter§b§k||");
        meta.setLore(Arrays.asList("§7", "§8» §fBei Verwendung im Nether", "§8» §fkann dieses Item §e+7 Quarz §fdroppen."));
        meta.addEnchant(Enchantment.DIG_SPEED, 10, true);
        meta.addEnchant(Enchantment.DURABILITY, 10, true);
        meta.getPersistentDataContainer().set(specialItemData, PersistentDataType.STRING, "quartz_hunter");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Its tag "robin_dagger" is what updateSpecialItemEffects checks to grant Strength while it is
     * held.
     */
    private ItemStack createRobinDagger() {
        ItemStack item = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§b§k||§c§lRobin roter Dolch§b§k||");
        meta.setLore(Arrays.asList("§7", "§8» §fDieses Item verleiht beim Benutzen", "§8» §f§cStärke I§f."));
        meta.addEnchant(Enchantment.DAMAGE_ALL, 10, true);
        meta.addEnchant(Enchantment.DURABILITY, 10, true);
        meta.addEnchant(Enchantment.MENDING, 1, true);
        meta.getPersistentDataContainer().set(specialItemData, PersistentDataType.STRING, "robin_dagger");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Identifies special items only by their data tag, so a renamed copy still counts and a
     * look-alike without the tag does not.
     */
    private boolean hasSpecialItem(ItemStack item, String itemType) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        return itemType.equals(item.getItemMeta().getPersistentDataContainer().get(specialItemData, PersistentDataType.STRING));
    }

    private void updateSpecialItemEffects() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hasSpecialItem(hand, "robin_dagger")) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 40, 0, true, false, true));
            } else {
                player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
            }
        }
    }

    /**
     * Several milestones can be reached in one call, for example a Fischer at level 50 qualifies
     * for the level 10, 20 and 50 rewards at once; each is still given only once.
     */
    private void checkJobMilestoneRewards(Player player, String jobName, int level) {
        if (jobName.equalsIgnoreCase(JOB_FISCHER)) {
            if (level >= FISHER_SKILL_BEGINNER_LEVEL) giveJobRewardOnce(player, "fischer_" + FISHER_SKILL_BEGINNER_LEVEL, createCrateKey(CRATE_KEY_BEGINNER), "§aBeginner Crate Schlüssel");
            if (level >= FISHER_SKILL_ULTRA_LEVEL) giveJobRewardOnce(player, "fischer_" + FISHER_SKILL_ULTRA_LEVEL, createCrateKey(CRATE_KEY_ULTRA), "§bEpischen Schlüssel");
            if (level >= FISHER_SKILL_MYSTICAL_LEVEL) giveJobRewardOnce(player, "fischer_" + FISHER_SKILL_MYSTICAL_LEVEL, createCrateKey(CRATE_KEY_MYSTICAL), "§5Mystischen Schlüssel");
            if (level >= FISHER_REWARD_ROD_LEVEL) giveJobRewardOnce(player, "fischer_" + FISHER_REWARD_ROD_LEVEL, createFisherRod(), "§6§lFischers Glück");
        } else if (jobName.equalsIgnoreCase(JOB_JAEGER)) {
            if (level >= HUNTER_SPAWNER_LEVEL) giveJobRewardOnce(player, "hunter_" + HUNTER_SPAWNER_LEVEL, createHunterSpawner(), "§d§lJägers Glück");
        } else if (jobName.equalsIgnoreCase(JOB_HOLZFAELLER)) {
            if (level >= WOODCUTTER_AXE_LEVEL) giveJobRewardOnce(player, "woodcutter_" + WOODCUTTER_AXE_LEVEL, createWoodcutterAxe(), "§2§lHolzfällers Axt");
        } else if (jobName.equalsIgnoreCase(JOB_MINER)) {
            if (level >= MINER_PICKAXE_LEVEL) giveJobRewardOnce(player, "miner_" + MINER_PICKAXE_LEVEL, createMinerPickaxe(), "§b§lMiner Spitzhacke");
        }
    }

    
    /**
     * Stores a per-player flag under job_rewards in the config before handing out the item.
     * saveAllData never clears that section, so the flags last across restarts.
     */
    private void giveJobRewardOnce(Player player, String key, ItemStack item, String display) {
        String path = "job_rewards." + player.getUniqueId() + "." + key;

        if (getConfig().getBoolean(path, false)) {
            return;
        }

        getConfig().set(path, true);
        saveConfig();
        giveItemOrDrop(player, item);

        player.sendMessage("§8┃ §6CityBuild §8» §7§aJob-Belohnung erhalten: " + display + "§a!");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.3f);
    }

    private ItemStack createFisherRod() {
        ItemStack rod = new ItemStack(Material.FISHING_ROD);
        ItemMeta meta = rod.getItemMeta();

        meta.setDisplayName("§9§lFischers §e§lGlück");
        meta.setLore(Arrays.asList(
                "§7",
                "§8» §fNur durch den Fischer Job zu erhalten."
        ));

        meta.addEnchant(Enchantment.LUCK, 10, true);
        meta.addEnchant(Enchantment.LURE, 10, true);
        meta.addEnchant(Enchantment.DURABILITY, 10, true);

        rod.setItemMeta(meta);
        return rod;
    }

    private ItemStack createHunterSpawner() {
        ItemStack spawner = new ItemStack(Material.SPAWNER);
        // A spawner item's meta is a BlockStateMeta, whose block state carries the spawner's mob
        // type.
        BlockStateMeta meta = (BlockStateMeta) spawner.getItemMeta();

        if (meta != null) {
            meta.setDisplayName("§d§lJägers Glück");

            List<String> lore = new ArrayList<>();
            lore.add("§7");
            lore.add("§8» §dDieses Item kann nur durch den Job Jäger erhalten werden.");
            meta.setLore(lore);

            meta.getPersistentDataContainer().set(
                    specialItemData,
                    PersistentDataType.STRING,
                    "zombie_spawner_reward"
            );

            // The block state is changed on a copy and must be set back with setBlockState to
            // stick.
            if (meta.getBlockState() instanceof CreatureSpawner creatureSpawner) {
                creatureSpawner.setSpawnedType(EntityType.ZOMBIE);
                meta.setBlockState(creatureSpawner);
            }

            spawner.setItemMeta(meta);
        }

        return spawner;
    }

    private ItemStack createWoodcutterAxe() {
        ItemStack axe = new ItemStack(Material.DIAMOND_AXE);
        ItemMeta meta = axe.getItemMeta();

        meta.setDisplayName("§2§lHolzfällers Axt");
        meta.setLore(Arrays.asList(
                "§7",
                "§8» §2Dieses Item kann nur durch den Job Holzfäller erhalten werden."
        ));

        meta.addEnchant(Enchantment.DIG_SPEED, 10, true);
        meta.addEnchant(Enchantment.DURABILITY, 10, true);
        meta.addEnchant(Enchantment.LOOT_BONUS_BLOCKS, 10, true);
        meta.getPersistentDataContainer().set(specialItemData, PersistentDataType.STRING, "woodcutter_axe");

        axe.setItemMeta(meta);
        return axe;
    }

    private ItemStack createMinerPickaxe() {
        ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemMeta meta = pickaxe.getItemMeta();

        meta.setDisplayName("§b§lMiner Spitzhacke");
        meta.setLore(Arrays.asList(
                "§7",
                "§8» §bDieses Item kann nur durch den Job Miner erhalten werden."
        ));

        meta.addEnchant(Enchantment.DIG_SPEED, 10, true);
        meta.addEnchant(Enchantment.DURABILITY, 10, true);
        meta.addEnchant(Enchantment.LOOT_BONUS_BLOCKS, 10, true);
        meta.getPersistentDataContainer().set(specialItemData, PersistentDataType.STRING, "miner_pickaxe");

        pickaxe.setItemMeta(meta);
        return pickaxe;
    }

    
    /**
     * True when the block below is no log, wood, stem or hyphae, meaning the broken block is the
     * bottom of a trunk.
     */
    private boolean isTreeBottom(Block block) {
        Block below = block.getRelative(0, -1, 0);
        String n = below.getType().name();
        return !n.endsWith("_LOG")
                && !n.endsWith("_WOOD")
                && !n.endsWith("_STEM")
                && !n.endsWith("_HYPHAE");
    }

    /**
     * Breadth-first search from the broken log through all 26 neighbouring blocks, breaking up to
     * 256 connected log-type blocks. Non-log blocks are skipped without being expanded, so leaves
     * and ground stop the search. From Holzfäller level 25 the drops go to the job backpack.
     */
    private void fellTree(Block start, Player player) {
        Set<Block> visited = new HashSet<>();
        ArrayDeque<Block> queue = new ArrayDeque<>();
        queue.add(start);

        int broken = 0;

        while (!queue.isEmpty() && broken < 256) {
            Block block = queue.poll();

            // add returns false for an already visited block, because the same block can be queued
            // by several neighbours.
            if (!visited.add(block)) {
                continue;
            }

            String n = block.getType().name();
            if (!n.endsWith("_LOG")
                    && !n.endsWith("_WOOD")
                    && !n.endsWith("_STEM")
                    && !n.endsWith("_HYPHAE")) {
                continue;
            }

            if (getJobLevel(player, "Holzfäller") >= 25) {
                Collection<ItemStack> drops = block.getDrops(player.getInventory().getItemInMainHand(), player);
                // Setting the block to air after reading its drops removes it without a natural
                // drop, so the drops go only to the backpack.
                block.setType(Material.AIR);
                for (ItemStack drop : drops) {
                    addToJobBackpack(player, "Holzfäller", drop);
                }
            } else {
                block.breakNaturally(player.getInventory().getItemInMainHand());
            }

            broken++;

            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }

                        Block next = block.getRelative(dx, dy, dz);
                        if (!visited.contains(next)) {
                            queue.add(next);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a spinning menu that changes the centre item every 2 ticks, and after 40 ticks (two
     * seconds) stops the spin, rolls the reward, frees the player's animation slot and hands out
     * the prize. A player who has left by then gets no reward.
     */
    private void startCrateAnimation(Player player, String type) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §6Crate Animation §8✦");
        fillCrateBackground(inv);
        player.openInventory(inv);

        Random random = new Random();
        UUID uuid = player.getUniqueId();

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                if (!player.isOnline() || !activeCrateAnimations.contains(uuid)) {
                    return;
                }

                Material[] spinMaterials = {
                        Material.DIAMOND,
                        Material.EMERALD,
                        Material.GOLD_INGOT,
                        Material.NETHERITE_SCRAP,
                        Material.GOLDEN_APPLE,
                        Material.EXPERIENCE_BOTTLE
                };

                ItemStack spin = new ItemStack(spinMaterials[random.nextInt(spinMaterials.length)]);
                ItemMeta m = spin.getItemMeta();
                if (m != null) {
                    m.setDisplayName("§e§l? ? ?");
                    spin.setItemMeta(m);
                }
                inv.setItem(13, spin);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.4f, 1f + random.nextFloat());
            }
        }, 0L, 2L);

        Bukkit.getScheduler().runTaskLater(this, () -> {
            task.cancel();
            ItemStack reward = rollCrateReward(type);
            activeCrateAnimations.remove(uuid);

            if (!player.isOnline()) {
                return;
            }

            // Gives one clone to the inventory and shows another in the reward menu, so the shown
            // item is only a display.
            giveItemOrDrop(player, reward.clone());
            saveAllData();
            openCrateRewardGUI(player, type, reward.clone());
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast deine " + getCrateDisplayName(type).replace(" §7Schlüssel", "") + " §aerfolgreich geöffnet!");
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }, 40L);
    }

    private boolean isCrateAnimation(String title) {
        return title.equals("§8✦ §6Crate Animation §8✦");
    }

    /**
     * An expired mute is removed and saved on the first check after it runs out.
     */
    private boolean isMuted(Player player) {
        MuteEntry mute = activeMutes.get(player.getUniqueId());
        if (mute == null) {
            return false;
        }

        if (mute.expiresAt <= System.currentTimeMillis()) {
            activeMutes.remove(player.getUniqueId());
            saveAllData();
            return false;
        }

        return true;
    }

    private String getBanDurationText(BanEntry ban) {
        return ban.durationText;
    }

    /**
     * Lays out the ban menu: target head at slot 4, permanent, week and year at 11, 13 and 15,
     * cancel at 22, matching the click handler.
     */
    private void openBanGUI(Player staff, OfflinePlayer target) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §cBan-Menü §8✦");
        fillMenuBackground(inv);

        String targetName = target.getName() != null ? target.getName() : "Unbekannt";
        inv.setItem(4, createMenuItem(
                Material.PLAYER_HEAD,
                "§c§lBAN §8┃ §f" + targetName,
                "§7Wähle die Dauer des Banns:",
                "",
                "§8• §fPermanent",
                "§8• §f1 Woche",
                "§8• §f1 Jahr"
        ));

        inv.setItem(11, createMenuItem(Material.BARRIER, "§c§lPERMANENT", "§7Der Spieler bleibt dauerhaft gebannt.", "", "§eKlicke zum Bannen"));
        inv.setItem(13, createMenuItem(Material.CLOCK, "§e§l1 WOCHE", "§7Ban-Dauer: §e7 Tage", "", "§eKlicke zum Bannen"));
        inv.setItem(15, createMenuItem(Material.CLOCK, "§6§l1 JAHR", "§7Ban-Dauer: §e365 Tage", "", "§eKlicke zum Bannen"));
        inv.setItem(22, createMenuItem(Material.ARROW, "§7Abbrechen", "§7Schließt dieses Menü."));

        staff.openInventory(inv);
    }

    private ItemStack createMenuItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Fills only slots that are still empty; called before the buttons are placed, so here it
     * fills every slot.
     */
    private void fillMenuBackground(Inventory inv) {
        ItemStack glass = createMenuItem(Material.GRAY_STAINED_GLASS_PANE, "§r");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, glass);
            }
        }
    }

    /**
     * Records the ban, saves it, kicks the target if online, and announces it to everyone; a
     * duration of 0 ms gives a permanent ban.
     */
    private void executeBan(Player staff, UUID targetUUID, String durationText, long durationMillis) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetUUID);
        String targetName = target.getName() != null ? target.getName() : "Unbekannt";
        String rank = getPlayerRank(staff.getUniqueId());

        // A duration of 0 means a permanent ban
        long expires = durationMillis == 0 ? 0 : System.currentTimeMillis() + durationMillis;
        BanEntry ban = new BanEntry(targetUUID, targetName, staff.getUniqueId(), staff.getName(), rank, expires, durationText);
        activeBans.put(targetUUID, ban);
        saveAllData();

        Player online = Bukkit.getPlayer(targetUUID);
        if (online != null) {
            online.kickPlayer(buildBanMessage(ban));
        }

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            viewer.sendMessage("§8┃ §c§lBAN §8» §e" + targetName + " §7wurde von §e" + staff.getName() + " §7" + durationText + " §cgebannt§7.");
        }

        staff.closeInventory();
    }

    private String buildBanMessage(BanEntry ban) {
        // Any rank other than Admin is shown as Moderator in the ban screen.
        String staffLabel = ban.staffRank.equalsIgnoreCase("Admin") ? "Admin" : "Moderator";
        return "§8§m                         §r\n" +
                "§c§l      SERVER-BANN      §r\n" +
                "§7Du wurdest vom Server gebannt.\n" +
                "§7Gebannt von: §e" + staffLabel + ": §f" + ban.staffName + "\n" +
                "§7Dauer: §c" + getBanDurationText(ban) + "\n" +
                "§8§m                         §r";
    }

    /**
     * Returns how long the cooldown still runs, or 0 if never used or over. Example: with
     * 1,200,000 ms and last use 300,000 ms ago, it returns 900,000.
     */
    private long getCooldownRemaining(Map<UUID, Long> map, UUID uuid, long cooldown) {
        Long last = map.get(uuid);
        if (last == null) {
            return 0L;
        }

        return Math.max(0L, cooldown - (System.currentTimeMillis() - last));
    }

    /**
     * Rounds up to whole seconds with a minimum of 1. Example: 900,000 ms gives 900 s, shown as
     * "15m 0s"; 1 ms gives "0m 1s".
     */
    private String formatCooldown(long millis) {
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        long min = seconds / 60L;
        long sec = seconds % 60L;
        return min + "m " + sec + "s";
    }

    /**
     * Every player has a personal scoreboard, so the player's glow team is updated on each
     * viewer's board. The team colour sets the glow outline colour and the prefix shows the rank
     * before the name.
     */
    private void updateGlowTeam(Player player) {
        // The team name is "glow_" and the first 12 hex digits of the UUID without dashes, so it
        // is fixed per player.
        String teamName = "glow_" + player.getUniqueId().toString().replace("-", "").substring(0, 12);
        String rank = playerRanks.getOrDefault(player.getUniqueId(), "Spieler");
        ChatColor color;
        switch (rank.toLowerCase()) {
            case "admin" -> color = ChatColor.RED;
            case "moderator" -> color = ChatColor.LIGHT_PURPLE;
            case "supporter" -> color = ChatColor.YELLOW;
            case "premium" -> color = ChatColor.GOLD;
            default -> color = ChatColor.WHITE;
        }

        String rankName = switch (rank.toLowerCase()) {
            case "admin" -> "Admin";
            case "moderator" -> "Moderator";
            case "supporter" -> "Supporter";
            case "premium" -> "Premium";
            default -> "Spieler";
        };

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            Scoreboard board = viewer.getScoreboard();
            Team team = board.getTeam(teamName);
            if (team == null) {
                team = board.registerNewTeam(teamName);
            }
            // Removes old entries first, so the team holds only this player's current name.
            for (String entry : new HashSet<>(team.getEntries())) {
                team.removeEntry(entry);
            }
            team.setPrefix(color + rankName + "§8: §f");
            team.setColor(color);
            team.addEntry(player.getName());
        }
    }

    private void openCrateRewardGUI(Player player, String crateType, ItemStack reward) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §6Crate Gewinn §8✦");
        fillCrateBackground(inv);

        ItemStack info = createCrateMenuItem(
                Material.NETHER_STAR,
                "§6§lGEWINN!",
                "§7Deine " + getCrateDisplayName(crateType).replace(" §7Schlüssel", "") + " §7hat",
                "§7dir diese Belohnung gegeben:",
                "",
                "§e✦ §fSiehe das Item in der Mitte"
        );

        inv.setItem(4, info);
        inv.setItem(13, reward);

        player.openInventory(inv);
    }

    private boolean isCrateMenu(String title) {
        return title.equals("§8✦ §6Crates §8✦");
    }

    private boolean isCrateReward(String title) {
        return title.equals("§8✦ §6Crate Gewinn §8✦");
    }

    private int getActivatedCrateKeys(Player player, String type) {
        return activatedCrateKeys.getOrDefault(player.getUniqueId(), Collections.emptyMap()).getOrDefault(type, 0);
    }

    /**
     * Takes one activated key; at a count of 1 the entry is removed instead of being set to 0, and
     * false means no key of that type.
     */
    private boolean consumeActivatedCrateKey(Player player, String type) {
        Map<String, Integer> keys = activatedCrateKeys.get(player.getUniqueId());
        if (keys == null) {
            return false;
        }

        int amount = keys.getOrDefault(type, 0);
        if (amount <= 0) {
            return false;
        }

        if (amount == 1) {
            keys.remove(type);
        } else {
            keys.put(type, amount - 1);
        }

        return true;
    }

    /**
     * Shows 45 listings per page in slots 0 to 44 and a bottom row of glass with arrows at 45 and
     * 53. Example: page index 1 shows listings 45 to 89, and the next arrow appears only when
     * listings remain after that.
     */
    private void openAuctionHouseGUI(Player player, int page) {
        Inventory inv = Bukkit.createInventory(null, 54, "§8» §6Auktionshaus §8(Seite " + (page + 1) + ")");
        
        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        glassMeta.setDisplayName(" ");
        glass.setItemMeta(glassMeta);
        for (int i = 45; i < 54; i++) {
            inv.setItem(i, glass);
        }

        List<AuctionItem> auctions = new ArrayList<>(auctionHouse.values());
        int perPage = 45;
        int start = page * perPage;
        int end = Math.min(start + perPage, auctions.size());
        if (page > 0) inv.setItem(45, createMenuItem(Material.ARROW, "§7« Vorherige Seite", "§7Öffnet Seite " + page + "."));
        if (end < auctions.size()) inv.setItem(53, createMenuItem(Material.ARROW, "§7Nächste Seite »", "§7Öffnet Seite " + (page + 2) + "."));

        int slot = 0;
        for (int i = start; i < end; i++) {
            AuctionItem auc = auctions.get(i);
            ItemStack displayItem = auc.getItem().clone();
            ItemMeta meta = displayItem.getItemMeta();
            
            if (meta != null) {
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("§7");
                lore.add("§8» §fVerkäufer: §e" + auc.getSellerName());
                lore.add("§8» §fPreis: §a" + MONEY_FORMAT.format(auc.getPrice()) + " Coins");
                lore.add("§7");
                
                // Own listings show the right-click hint to withdraw them, others the left-click
                // buy hint.
                if (auc.getSellerUUID().equals(player.getUniqueId())) {
                    lore.add("§c[Rechtsklick] Item zurücknehmen");
                } else {
                    lore.add("§a[Linksklick] Item kaufen");
                }
                
                meta.setLore(lore);
                displayItem.setItemMeta(meta);
            }
            inv.setItem(slot++, displayItem);
        }
        
        player.openInventory(inv);
    }

    private void openJobsGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8» §6Deine Jobs & Fortschritt");

        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        glassMeta.setDisplayName(" ");
        glass.setItemMeta(glassMeta);

        for (int i = 0; i < 27; i++) {
            inv.setItem(i, glass);
        }

        UUID uuid = player.getUniqueId();

        Map<String, Integer> levels = jobLevels.getOrDefault(uuid, new HashMap<>());
        Map<String, Double> xpMap = jobXp.getOrDefault(uuid, new HashMap<>());

        String[] jobs = {"Fischer", "Jäger", "Holzfäller", "Miner"};
        Material[] icons = {
                Material.FISHING_ROD,
                Material.DIAMOND_SWORD,
                Material.OAK_LOG,
                Material.IRON_PICKAXE
        };

        int[] slots = {10, 12, 14, 16};

        for (int i = 0; i < jobs.length; i++) {
            String job = jobs[i];
            int lvl = levels.getOrDefault(job, 0);
            double xp = xpMap.getOrDefault(job, 0.0);
            double reward = 0.5 + (lvl * 0.5);

            ItemStack item = new ItemStack(icons[i]);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName("§a§lJob §8▪ §e" + job);

            // Percent of the current level, e.g. 250 XP gives 50%.
            double percent = xp / JOB_XP_PER_LEVEL * 100.0;
            String progressBar = createProgressBar(percent);

            meta.setLore(Arrays.asList(
                    "§7",
                    "§8» §fLevel: §6" + lvl,
                    "§8» §fVerdienst: §a" + MONEY_FORMAT.format(reward) + " Coins",
                    "§7",
                    "§8» §fFortschritt: " + progressBar + " §e" + (int) percent + "%",
                    "§7"
            ));

            item.setItemMeta(meta);
            inv.setItem(slots[i], item);
        }

        player.openInventory(inv);
    }

    private void openFarmweltGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §2Farmwelt §8✦");
        fillCrateBackground(inv);

        inv.setItem(11, createCrateMenuItem(Material.GRASS_BLOCK, "§a§lFarmwelt", "§7Klicke zum Teleportieren"));
        inv.setItem(13, createCrateMenuItem(Material.NETHERRACK, "§c§lNether", "§7Klicke zum Teleportieren"));
        inv.setItem(15, createCrateMenuItem(Material.END_PORTAL_FRAME, "§5§lEnd", "§7Nur über das End-Portal in der Farmwelt betretbar"));

        ItemStack resetInfo = new ItemStack(Material.CLOCK);
        ItemMeta resetMeta = resetInfo.getItemMeta();
        resetMeta.setDisplayName("§e§lMonatlicher Reset");
        // The reset runs at 23:59 on the last day of each month, so the next one is at the end of
        // the current month.
        YearMonth resetMonth = YearMonth.now();
        resetMeta.setLore(Arrays.asList(
                "§7",
                "§8» §fFarmwelt, Nether und End",
                "§8» §fwerden am Monatsende zurückgesetzt.",
                "§8» §fNächster Reset: §e" + resetMonth.atEndOfMonth().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " §fum §e23:59 Uhr"
        ));
        resetInfo.setItemMeta(resetMeta);
        inv.setItem(22, resetInfo);

        player.openInventory(inv);
    }

    /**
     * Lists the four job backpacks in slots 10, 12, 14 and 16, shown as unlocked from level 25.
     */
    private void openBackpackSelectionGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §6Job-Rucksäcke §8✦");
        fillCrateBackground(inv);

        String[] jobs = {"Fischer", "Jäger", "Holzfäller", "Miner"};
        Material[] icons = {
                Material.FISHING_ROD,
                Material.DIAMOND_SWORD,
                Material.OAK_LOG,
                Material.IRON_PICKAXE
        };
        int[] slots = {10, 12, 14, 16};

        for (int i = 0; i < jobs.length; i++) {
            String job = jobs[i];
            int level = getJobLevel(player, job);
            ItemStack item = new ItemStack(icons[i]);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName("§6§l" + job + " §8» §fRucksack");

            if (level >= 25) {
                meta.setLore(Arrays.asList(
                        "§7",
                        "§8» §aFreigeschaltet",
                        "§8» §fLevel: §6" + level,
                        "§8» §eKlicke zum Öffnen"
                ));
            } else {
                meta.setLore(Arrays.asList(
                        "§7",
                        "§8» §cNoch gesperrt",
                        "§8» §fBenötigt: §625",
                        "§8» §fAktuell: §6" + level
                ));
            }

            item.setItemMeta(meta);
            inv.setItem(slots[i], item);
        }

        player.openInventory(inv);
    }

    private int getJobLevel(Player player, String jobName) {
        return jobLevels.getOrDefault(player.getUniqueId(), Collections.emptyMap()).getOrDefault(jobName, 0);
    }

    /**
     * Opens a copy of the stored backpack under a title that getBackpackJobFromTitle recognises,
     * so onInventoryClose can write the changes back.
     */
    private void openJobBackpack(Player player, String jobName) {
        if (getJobLevel(player, jobName) < 25) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDer " + jobName + "-Rucksack ist erst ab Job-Level §625 §cfreigeschaltet.");
            return;
        }

        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §6" + jobName + " Rucksack §8✦");
        ItemStack[] contents = getBackpackContents(player, jobName);
        for (int i = 0; i < 27; i++) {
            if (contents[i] != null) {
                inv.setItem(i, contents[i].clone());
            }
        }
        player.openInventory(inv);
    }

    /**
     * Creates the player's map and a 27-slot array when missing and returns the live array, so
     * callers change the stored backpack directly.
     */
    private ItemStack[] getBackpackContents(Player player, String jobName) {
        return jobBackpacks
                .computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
                .computeIfAbsent(jobName, k -> new ItemStack[27]);
    }

    /**
     * Copies the closed inventory back slot by slot as clones, replacing the stored contents
     * entirely.
     */
    private void saveOpenBackpack(Player player, String jobName, Inventory inv) {
        ItemStack[] contents = getBackpackContents(player, jobName);
        for (int i = 0; i < 27; i++) {
            ItemStack item = inv.getItem(i);
            contents[i] = item == null ? null : item.clone();
        }
        saveAllData();
    }

    private boolean isBackpackSelection(String title) {
        return "§8✦ §6Job-Rucksäcke §8✦".equals(title);
    }

    /**
     * The titles must match exactly what openJobBackpack builds; an unknown title returns null,
     * which also makes isJobBackpack false.
     */
    private String getBackpackJobFromTitle(String title) {
        if (title.equals("§8✦ §6Fischer Rucksack §8✦")) return "Fischer";
        if (title.equals("§8✦ §6Jäger Rucksack §8✦")) return "Jäger";
        if (title.equals("§8✦ §6Holzfäller Rucksack §8✦")) return "Holzfäller";
        if (title.equals("§8✦ §6Miner Rucksack §8✦")) return "Miner";
        return null;
    }

    private void openTrashGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §cTrash §8✦");
        player.openInventory(inv);
        player.sendMessage("§8┃ §6CityBuild §8» §7§7Lege Items in das Trash-Menü. Beim Schließen werden sie endgültig gelöscht.");
    }

    private boolean isTrashMenu(String title) {
        return "§8✦ §cTrash §8✦".equals(title);
    }

    private boolean isJobBackpack(String title) {
        return getBackpackJobFromTitle(title) != null;
    }

    /**
     * One bar per full 10%, rounded down. Example: 57% fills 5 of 10 bars.
     */
    private String createProgressBar(double percent) {
        int totalBars = 10;
        int filledBars = (int) (percent / 10.0);
        StringBuilder builder = new StringBuilder("§8[");
        for (int i = 0; i < totalBars; i++) {
            if (i < filledBars) {
                builder.append("§a■");
            } else {
                builder.append("§7■");
            }
        }
        builder.append("§8]");
        return builder.toString();
    }

    /**
     * Lists the player's plots in slots 10 to 16 and 19 to 26, so at most 15 are shown, in HashMap
     * order; their names hold the key the click handler parses.
     */
    private void openPlotsGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8» §6Deine Grundstücke");

        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        glassMeta.setDisplayName(" ");
        glass.setItemMeta(glassMeta);

        for (int i = 0; i < 27; i++) {
            inv.setItem(i, glass);
        }

        int slot = 10;
        for (Map.Entry<String, UUID> entry : plots.entrySet()) {
            if (entry.getValue().equals(player.getUniqueId())) {
                ItemStack item = new ItemStack(Material.GRASS_BLOCK);
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName("§a§lPlot §8▪ §e" + entry.getKey());
                meta.setLore(Arrays.asList(
                        "§7",
                        "§8» §fKlicke zum Teleportieren!"
                ));
                item.setItemMeta(meta);
                inv.setItem(slot, item);

                slot++;
                if (slot == 17) slot = 19;
                if (slot == 27) break;
            }
        }

        player.openInventory(inv);
    }

    /**
     * Returns null for an unknown category, which /p setwarp reports to the player.
     */
    private String normalizeWarpCategory(String input) {
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "shop", "spielershop", "playershop" -> "shop";
            case "weizen", "weizenfarm", "wheatfarm" -> "weizen";
            case "fishing", "fisching", "fisch", "angeln" -> "fishing";
            default -> null;
        };
    }

    private String getWarpCategoryDisplay(String category) {
        return switch (category) {
            case "shop" -> "Spielershop";
            case "weizen" -> "Weizenfarm";
            case "fishing" -> "Fishing";
            default -> category;
        };
    }

    /**
     * The warp's plot key goes into the item's data tag, which the warp menu's click handler reads
     * to find the warp.
     */
    private ItemStack createWarpItem(PlotWarp warp) {
        Material material = switch (warp.category) {
            case "shop" -> Material.EMERALD;
            case "weizen" -> Material.WHEAT;
            case "fishing" -> Material.FISHING_ROD;
            default -> Material.GRASS_BLOCK;
        };

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String ownerName = Bukkit.getOfflinePlayer(plots.get(warp.plotKey)).getName();
            meta.setDisplayName("§a§l" + warp.name);
            meta.setLore(Arrays.asList(
                    "§7",
                    "§8» §fPlot von: §e" + (ownerName != null ? ownerName : "Unbekannt"),
                    "§8» §fKategorie: §6" + getWarpCategoryDisplay(warp.category),
                    "§7",
                    "§eKlicke zum Teleportieren"
            ));
            meta.getPersistentDataContainer().set(
                    new NamespacedKey(this, "plot_warp"),
                    PersistentDataType.STRING,
                    warp.plotKey
            );
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Each category uses a pair of rows: a label at slot 0, 18 or 36 and up to 17 warps in the
     * slots after it; warps beyond 17 in one category are not shown, and warps whose plot is no
     * longer claimed are skipped.
     */
    private void openPlotWarpsGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, "§8✦ §6Öffentliche Plot-Warps §8✦");

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }

        for (int i = 0; i < 54; i++) {
            inv.setItem(i, filler);
        }

        List<Integer> shopSlots = new ArrayList<>();
        List<Integer> wheatSlots = new ArrayList<>();
        List<Integer> fishingSlots = new ArrayList<>();

        for (int i = 1; i <= 17; i++) {
            shopSlots.add(i);
        }
        for (int i = 19; i <= 35; i++) {
            wheatSlots.add(i);
        }
        for (int i = 37; i <= 53; i++) {
            fishingSlots.add(i);
        }

        inv.setItem(0, createWarpCategoryItem(Material.EMERALD, "§a§lSpielershops", "§7Öffentliche Shop-Plots"));
        inv.setItem(18, createWarpCategoryItem(Material.WHEAT, "§e§lWeizenfarmen", "§7Öffentliche Weizenfarm-Plots"));
        inv.setItem(36, createWarpCategoryItem(Material.FISHING_ROD, "§b§lFishing", "§7Öffentliche Fishing-Plots"));

        int shopIndex = 0;
        int wheatIndex = 0;
        int fishingIndex = 0;

        for (PlotWarp warp : plotWarps.values()) {
            if (!plots.containsKey(warp.plotKey)) {
                continue;
            }

            List<Integer> slots = switch (warp.category) {
                case "shop" -> shopSlots;
                case "weizen" -> wheatSlots;
                case "fishing" -> fishingSlots;
                default -> Collections.emptyList();
            };

            // Each category has its own counter, so warps fill their block of slots in the order
            // plotWarps yields them.
            int index = switch (warp.category) {
                case "shop" -> shopIndex++;
                case "weizen" -> wheatIndex++;
                case "fishing" -> fishingIndex++;
                default -> 0;
            };

            if (index < slots.size()) {
                inv.setItem(slots.get(index), createWarpItem(warp));
            }
        }

        player.openInventory(inv);
    }

    private ItemStack createWarpCategoryItem(Material material, String name, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(
                    "§7",
                    "§8» §f" + description
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private void openFlagsGUI(Player player, String plotKey) {
        Inventory inv = Bukkit.createInventory(null, 18, "§8» §6Plot Einstellungen");

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }

        for (int i = 0; i < 18; i++) {
            inv.setItem(i, filler);
        }

        Map<String, Boolean> flags = plotFlags.computeIfAbsent(plotKey, k -> new HashMap<>());
        boolean mobSpawnState = flags.getOrDefault("mob_spawn", true);
        boolean mobDamageState = flags.getOrDefault("mob_damage", false);
        // The stored entry flag means everyone may enter, so members-only is its negation.
        boolean membersOnly = !flags.getOrDefault("entry", true);
        boolean flyState = flags.getOrDefault("fly", true);

        inv.setItem(2, createFlagItem(
                mobSpawnState ? Material.LIME_DYE : Material.GRAY_DYE,
                "§e§lMob Spawning",
                mobSpawnState,
                "§7Erlaubt oder verhindert Mob-Spawns auf diesem Plot."
        ));

        inv.setItem(4, createFlagItem(
                mobDamageState ? Material.LIME_DYE : Material.GRAY_DYE,
                "§e§lFremde Mob-Angriffe",
                mobDamageState,
                "§7Erlaubt oder verhindert Angriffe fremder Mobs."
        ));

        inv.setItem(6, createFlagItem(
                membersOnly ? Material.PLAYER_HEAD : Material.CYAN_DYE,
                "§b§lPlot-Zutritt",
                !membersOnly,
                membersOnly
                        ? "§7Nur §ePlotmitglieder §7dürfen das Plot betreten."
                        : "§7§aAlle Spieler §7dürfen das Plot betreten."
        ));

        inv.setItem(8, createFlagItem(
                flyState ? Material.FEATHER : Material.GRAY_DYE,
                "§b§lFly auf Plot",
                flyState,
                flyState
                        ? "§7Spieler dürfen auf diesem Plot fliegen."
                        : "§7Fliegen ist auf diesem Plot verboten."
        ));

        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta infoMeta = info.getItemMeta();
        if (infoMeta != null) {
            infoMeta.setDisplayName("§6§lPlot Flags");
            infoMeta.setLore(Arrays.asList(
                    "§7Klicke auf eine Einstellung,",
                    "§7um sie sofort umzuschalten.",
                    "§8",
                    "§cPvP ist auf CityBuild §ldeaktiviert§c.",
                    "§7Die Einstellungen werden automatisch gespeichert."
            ));
            info.setItemMeta(infoMeta);
        }
        inv.setItem(13, info);

        player.openInventory(inv);
    }

    private ItemStack createFlagItem(Material material, String name, boolean enabled, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(
                    "§7",
                    "§8» §f" + description,
                    "§7",
                    "§8Status: " + (enabled ? "§a§lAKTIVIERT" : "§c§lDEAKTIVIERT"),
                    "§e",
                    "§eKlicken zum Umschalten"
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Flips a flag, starting from its default when never set: true for mob_spawn, entry and fly,
     * false for mob_damage. Example: mob_damage never set reads false and becomes true. Then saves
     * and redraws the menu.
     */
    private void togglePlotFlag(Player player, String plotKey, String flag) {
        Map<String, Boolean> flags = plotFlags.computeIfAbsent(plotKey, k -> new HashMap<>());
        boolean newState = !flags.getOrDefault(flag, flag.equals("mob_spawn") || flag.equals("entry") || flag.equals("fly"));
        flags.put(flag, newState);
        saveAllData();

        // Turning fly off grounds every player standing on the plot at that moment, not only those
        // who enter later.
        if (flag.equals("fly") && !newState) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getWorld().getName().equals("CityBuild") && Objects.equals(getPlotKeyAt(online.getLocation()), plotKey)) {
                    online.setFlying(false);
                    online.setAllowFlight(false);
                    online.sendMessage("§8┃ §6Plot §8» §c§lFLIEGEN VERBOTEN §8┃ §7Auf dem Plot von §e" + player.getName() + " §7ist Fliegen nicht erlaubt.");
                }
            }
        }

        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
        openFlagsGUI(player, plotKey);
    }
    /**
     * Title buttons at slots 4, 10, 12, 14 and 16; each carries its id in a data tag, and locked
     * titles appear as barriers.
     */
    private void openTitleGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §6Titel §8✦");

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            fm.setDisplayName(" ");
            filler.setItemMeta(fm);
        }

        for (int i = 0; i < 27; i++) {
            inv.setItem(i, filler);
        }

        inv.setItem(4, createTitleMenuItem(
                Material.NAME_TAG,
                "§f§lKein Titel",
                true,
                "none",
                "Entfernt deinen ausgewählten Titel."
        ));

        inv.setItem(10, createTitleMenuItem(
                Material.EMERALD,
                "§a§lJobs Meister",
                hasJobsMeister(player),
                "jobs_meister",
                "Alle 4 Jobs müssen Level 100 erreicht haben."
        ));

        inv.setItem(12, createTitleMenuItem(
                Material.EXPERIENCE_BOTTLE,
                "§5§lProfi",
                hasPlayedMoreThan48Hours(player),
                "profi",
                "Mehr als 48 Stunden Spielzeit."
        ));

        inv.setItem(14, createTitleMenuItem(
                Material.PINK_DYE,
                "§d§lPrince",
                hasPremiumFeatures(player),
                "prince",
                "Ab Premium verfügbar."
        ));

        inv.setItem(16, createTitleMenuItem(
                Material.PINK_DYE,
                "§d§lPrincess",
                hasPremiumFeatures(player),
                "princess",
                "Ab Premium verfügbar."
        ));

        player.openInventory(inv);
    }

    /**
     * A locked title shows a barrier, but its id tag is still set; the click handler checks
     * isTitleUnlocked before selecting it.
     */
    private ItemStack createTitleMenuItem(Material material, String name, boolean unlocked, String id, String requirement) {
        ItemStack item = new ItemStack(unlocked ? material : Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(
                "§7",
                "§8» §f" + requirement,
                "§7",
                unlocked ? "§a✔ Freigeschaltet" : "§c✖ Gesperrt",
                unlocked ? "§eKlicke zum Auswählen" : "§7Noch nicht verfügbar"
        ));

        meta.getPersistentDataContainer().set(
                new NamespacedKey(this, "title_id"),
                PersistentDataType.STRING,
                id
        );

        item.setItemMeta(meta);
        return item;
    }

    private boolean hasJobsMeister(Player p) {
        return getJobLevel(p, "Miner") >= 100
                && getJobLevel(p, "Holzfäller") >= 100
                && getJobLevel(p, "Jäger") >= 100
                && getJobLevel(p, "Fischer") >= 100;
    }

    /**
     * 20 × 60 × 60 × 48 = 3,456,000 ticks.
     */
    private boolean hasPlayedMoreThan48Hours(Player p) {
        // Statistic is counted in ticks: 20 ticks * 60 s * 60 min * 48 h
        return p.getStatistic(Statistic.PLAY_ONE_MINUTE) > 20 * 60 * 60 * 48L;
    }

    private boolean isTitleUnlocked(Player p, String id) {
        return switch (id) {
            case "none" -> true;
            case "jobs_meister" -> hasJobsMeister(p);
            case "profi" -> hasPlayedMoreThan48Hours(p);
            case "prince", "princess" -> hasPremiumFeatures(p);
            default -> false;
        };
    }

    /**
     * An unknown or "none" title gives the empty string, which hides the armor stand's name.
     */
    private String getTitleDisplay(UUID u) {
        return switch (selectedTitles.getOrDefault(u, "none")) {
            case "jobs_meister" -> "§a§lJobs Meister";
            case "profi" -> "§5§lProfi";
            case "prince" -> "§d§lPrince";
            case "princess" -> "§d§lPrincess";
            default -> "";
        };
    }

    /**
     * Replaces the player's title stand with an invisible, immovable marker armor stand 2 blocks
     * above their feet, whose visible name is the title, then refreshes the glow team.
     */
    private void updateOverheadDisplay(Player p) {
        removeOverheadDisplay(p);

        String title = getTitleDisplay(p.getUniqueId());

        ArmorStand titleStand = p.getWorld().spawn(
                p.getLocation().clone().add(0, 2.0D, 0),
                ArmorStand.class,
                s -> {
                    s.setInvisible(true);
                    s.setMarker(true);
                    s.setGravity(false);
                    s.setInvulnerable(true);
                    s.setSilent(true);
                    s.setCustomName(title);
                    s.setCustomNameVisible(!title.isEmpty());
                }
        );

        overheadDisplays.put(p.getUniqueId(), new ArmorStand[]{titleStand});

        updateGlowTeam(p);
    }

    private void removeOverheadDisplay(Player p) {
        ArmorStand[] a = overheadDisplays.remove(p.getUniqueId());
        if (a != null) {
            for (ArmorStand s : a) {
                if (s != null && !s.isDead()) {
                    s.remove();
                }
            }
        }
    }

    /**
     * Runs every 2 ticks: a missing, dead or other-world stand is rebuilt, otherwise it is moved
     * to the player and its name refreshed.
     */
    private void updateAllOverheadDisplays() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            ArmorStand[] a = overheadDisplays.get(p.getUniqueId());

            if (a == null || a.length < 1 || a[0] == null || a[0].isDead() || a[0].getWorld() != p.getWorld()) {
                updateOverheadDisplay(p);
            } else {
                String title = getTitleDisplay(p.getUniqueId());

                a[0].teleport(p.getLocation().clone().add(0, 2.0D, 0));
                a[0].setCustomName(title);
                a[0].setCustomNameVisible(!title.isEmpty());

                updateGlowTeam(p);
            }
        }
    }

    /**
     * Gives each player a new scoreboard with a sidebar objective, then draws it; per-player
     * boards are why glow teams are updated for each viewer.
     */
    private void setupScoreboard(Player player) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }

        Scoreboard board = manager.getNewScoreboard();

        Objective objective = board.registerNewObjective("sidebar", Criteria.DUMMY, "§6§lCITYBUILD");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);

        player.setScoreboard(board);
        updateScoreboard(player);
    }

    private void updateAllScoreboards() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateScoreboard(player);
        }
    }

    private void updateScoreboard(Player player) {
        Scoreboard board = player.getScoreboard();
        Objective obj = board.getObjective(DisplaySlot.SIDEBAR);

        // A player whose board has no sidebar objective gets a fresh personal board, and the
        // resets below act on that board, not on the one replaced; setupScoreboard calls back into
        // this method, and if no manager exists the objective stays null and nothing is drawn.
        if (obj == null) {
            setupScoreboard(player);
            board = player.getScoreboard();
            obj = board.getObjective(DisplaySlot.SIDEBAR);
            if (obj == null) {
                return;
            }
        }

        // All scores are reset before drawing, because each sidebar line is keyed by its text and
        // changed values would otherwise stay as extra lines.
        for (String entry : board.getEntries()) {
            board.resetScores(entry);
        }

        String rank = playerRanks.getOrDefault(player.getUniqueId(), "Spieler");
        double coins = playerCoins.getOrDefault(player.getUniqueId(), 0.0D);
        String formattedCoins = MONEY_FORMAT.format(coins) + " Coins";

        List<String> lines = new ArrayList<>();
        lines.add("§8§m--------------------");
        lines.add("§7Spieler §8» §f" + player.getName());
        lines.add("§7Rang §8» " + getRankPrefix(rank));
        lines.add("§7Guthaben §8» §e" + formattedCoins);

        addActiveBoosterScoreboardLine(lines, "fishing", "🎣", "Fischer Booster");
        addActiveBoosterScoreboardLine(lines, "mining", "⛏", "Mining Booster");
        addActiveBoosterScoreboardLine(lines, "woodcutter", "🪓", "Holzfäller Booster");
        addActiveBoosterScoreboardLine(lines, "fly", "🪶", "Fly Booster");

        // The trailing space makes this separator differ from the first one; two lines with the
        // same text would be one score entry.
        lines.add("§8§m-------------------- ");

        // Scores count down from the line count, so the sidebar shows lines in list order, highest
        // score on top.
        int score = lines.size();
        for (String line : lines) {
            obj.getScore(line).setScore(score);
            score--;
        }
    }

    private void addActiveBoosterScoreboardLine(List<String> lines, String type, String icon, String name) {
        if (!isBoosterActive(type)) {
            return;
        }

        long remaining = Math.max(0L, activeBoosters.getOrDefault(type, 0L) - System.currentTimeMillis());
        // Round up to full minutes
        long minutes = (remaining + 59_999L) / 60_000L;

        lines.add("§f" + icon + " §7" + name + " §8» §e" + minutes + "m");
    }

    /**
     * Refuses at the plot limit; the first plot, when the claim count is 0, is free and every
     * other costs 25,000 coins. The plot is then recorded, its border turned to dark oak, and the
     * data saved.
     */
    private void handleClaim(Player player, String plotKey) {
        UUID uuid = player.getUniqueId();

        int claims = claimCounts.getOrDefault(uuid, 0);
        int maxPlots = getMaxPlots(player);

        if (claims >= maxPlots) {
            player.sendMessage(
                    "§8┃ §6CityBuild §8» §7§cDu hast bereits das maximale Limit von §e"
                            + maxPlots
                            + " §cPlots erreicht."
            );
            return;
        }

        boolean free = claims == 0;

        if (!free) {
            double balance = playerCoins.getOrDefault(uuid, 0.0D);

            if (balance < PLOT_PRICE) {
                player.sendMessage(
                        "§8┃ §6CityBuild §8» §7§cDu hast nicht genug Geld! Ein weiteres Plot kostet §6"
                                + MONEY_FORMAT.format(PLOT_PRICE)
                                + " Coins§c."
                );
                return;
            }

            playerCoins.put(uuid, balance - PLOT_PRICE);

            player.sendMessage(
                    "§8┃ §6CityBuild §8» §7§eDas Plot hat dich §6"
                            + MONEY_FORMAT.format(PLOT_PRICE)
                            + " Coins §egekostet."
            );
        } else {
            player.sendMessage(
                    "§8┃ §6CityBuild §8» §7§aDies ist dein erstes Plot und damit §2kostenlos§a!"
            );
        }

        this.plots.put(plotKey, uuid);
        this.claimCounts.put(uuid, claims + 1);

        updatePlotBorder(player.getWorld(), plotKey, true);
        saveAllData();
    }

    private void handlePlotSetOwner(Player player, String plotKey, String[] args, boolean accepted) {
        // Only the current owner standing on the plot may transfer it (on /p accept, the owner of
        // the offered plot); a null key is rejected the same way.
        if (plotKey == null || !this.plots.containsKey(plotKey) || !this.plots.get(plotKey).equals(player.getUniqueId())) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDu musst auf deinem eigenen Plot stehen, um den Besitzer zu ändern.");
            return;
        }

        if (args.length < 2) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/p setowner <Spieler>");
            return;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null || !target.isOnline()) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Käufer muss online sein.");
            return;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dein Plot nicht an dich selbst übertragen.");
            return;
        }

        UUID sellerUUID = player.getUniqueId();
        UUID buyerUUID = target.getUniqueId();

        // Claim counts are read before the offer, but on the accepted path they are used to move
        // one claim from seller to buyer.
        int sellerClaims = this.claimCounts.getOrDefault(sellerUUID, 0);
        int buyerClaims = this.claimCounts.getOrDefault(buyerUUID, 0);
        int buyerMaxPlots = getMaxPlots(target);

        if (buyerClaims >= buyerMaxPlots) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " hat bereits das maximale Plot-Limit von §e" + buyerMaxPlots + " §cerreicht.");
            return;
        }

        double buyerBalance = this.playerCoins.getOrDefault(buyerUUID, 0.0D);
        if (buyerBalance < PLOT_PRICE) {
            target.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast nicht genug Coins. Ein Plot kostet §6" + MONEY_FORMAT.format(PLOT_PRICE) + " Coins§c.");
            player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " hat nicht genug Coins für das Plot.");
            return;
        }

        // The buyer has to agree: the owner's command only makes the offer, and the buyer's
        // /p accept runs these checks again before any coins move.
        if (!accepted) {
            pendingPlotSales.put(buyerUUID, Map.entry(sellerUUID, plotKey));
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §adein Plot für §6" + MONEY_FORMAT.format(PLOT_PRICE) + " Coins §aangeboten.");
            target.sendMessage("§8┃ §6CityBuild §8» §7§e" + player.getName() + " §abietet dir das Plot §e" + plotKey + " §afür §6" + MONEY_FORMAT.format(PLOT_PRICE) + " Coins §aan. Nutze §e/p accept §azum Annehmen.");
            return;
        }

        this.playerCoins.put(buyerUUID, buyerBalance - PLOT_PRICE);

        double sellerBalance = this.playerCoins.getOrDefault(sellerUUID, 0.0D);
        this.playerCoins.put(sellerUUID, sellerBalance + PLOT_PRICE);

        this.plots.put(plotKey, buyerUUID);

        // As in /p delete, a count that would reach 0 is removed so the seller's next plot is free
        // again.
        if (sellerClaims <= 1) {
            this.claimCounts.remove(sellerUUID);
        } else {
            this.claimCounts.put(sellerUUID, sellerClaims - 1);
        }

        this.claimCounts.put(buyerUUID, buyerClaims + 1);
        updatePlotBorder(Bukkit.getWorld("CityBuild"), plotKey, true);

        saveAllData();

        player.sendMessage(
                "§8┃ §6CityBuild §8» §7§aDu hast dein Plot erfolgreich an §e"
                        + target.getName()
                        + " §averkauft. Du erhältst §6"
                        + MONEY_FORMAT.format(PLOT_PRICE)
                        + " Coins§a."
        );

        target.sendMessage(
                "§8┃ §6CityBuild §8» §7§aDu bist jetzt Besitzer des Plots §e"
                        + plotKey
                        + " §a. Bezahlt wurden §6"
                        + MONEY_FORMAT.format(PLOT_PRICE)
                        + " Coins§a."
        );
    }

    /**
     * Resets the 30 × 30 plot area: every block from Y 65 to the world top becomes air and Y 64
     * becomes grass, with physics off; blocks below Y 64 stay. All non-player entities inside the
     * plot's x and z range are removed, at any height.
     */
    private void clearPlot(World world, String plotKey) {
        if (world == null || plotKey == null) {
            return;
        }

        String[] parts = plotKey.split(",");
        if (parts.length != 2) {
            return;
        }

        int plotX;
        int plotZ;
        try {
            plotX = Integer.parseInt(parts[0]);
            plotZ = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            return;
        }

        // Each plot cell is 35 blocks wide; the plot area itself covers 30 blocks of it
        int startX = plotX * 35;
        int startZ = plotZ * 35;
        int maxY = world.getMaxHeight();

        for (int x = startX; x < startX + 30; x++) {
            for (int z = startZ; z < startZ + 30; z++) {
                for (int y = 65; y < maxY; y++) {
                    // Passing false skips physics updates, so clearing does not trigger falling
                    // sand or water flow while the area is emptied.
                    world.getBlockAt(x, y, z).setType(Material.AIR, false);
                }
                world.getBlockAt(x, 64, z).setType(Material.GRASS_BLOCK, false);
            }
        }

        for (Entity entity : new ArrayList<>(world.getEntities())) {
            if (entity instanceof Player) {
                continue;
            }

            Location location = entity.getLocation();
            if (location.getBlockX() >= startX
                    && location.getBlockX() < startX + 30
                    && location.getBlockZ() >= startZ
                    && location.getBlockZ() < startZ + 30) {
                entity.remove();
            }
        }
    }

    /**
     * openBook shows the book without putting it in the inventory.
     */
    private void openColorCodesBook(Player player) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta == null) {
            return;
        }

        meta.setTitle("Farbcodes");
        meta.setAuthor("CityBuild");
        meta.addPage(
                "§7§lFarbcodes\n\n"
                        + "§fFarben:\n"
                        + "&0 §0Schwarz\n"
                        + "&1 §1Dunkelblau\n"
                        + "&2 §2Dunkelgrün\n"
                        + "&3 §3Dunkelaqua\n"
                        + "&4 §4Dunkelrot\n"
                        + "&5 §5Dunkellila\n"
                        + "&6 §6Gold\n"
                        + "&7 §7Grau\n"
                        + "&8 §8Dunkelgrau\n"
                        + "&9 §9Blau\n"
                        + "&a §aGrün\n"
                        + "&b §bAqua\n"
                        + "&c §cHellrot\n"
                        + "&d §dHelllila/Pink\n"
                        + "&e §eGelb\n"
                        + "&f §fWeiß",

                "§7§lFormatierung\n\n"
                        + "&k §kHACKER§r\n"
                        + "&l §lFett§r\n"
                        + "&m §mDurchgestrichen§r\n"
                        + "&n §nUnterstrichen§r\n"
                        + "&o §oKursiv§r\n"
                        + "&r §rZurücksetzen\n\n"
                        + "§7Beispiel:\n"
                        + "§bHallo §b§lWelt§r"
        );

        book.setItemMeta(meta);
        player.openBook(book);
    }

    private void openPlotHelpBook(Player player) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta == null) {
            return;
        }

        meta.setTitle("CityBuild-Hilfe");
        meta.setAuthor("CityBuild");
        meta.addPage(
                "§7§lCityBuild-Hilfe\n\n"

                        + "§3/p claim\n"
                        + "§7Plot beanspruchen.\n\n"

                        + "§3/p auto\n"
                        + "§7Freies Plot suchen.\n\n"

                        + "§3/p h\n"
                        + "§7Eigene Grundstücke öffnen.\n\n"

                        + "§3/p flags\n"
                        + "§7Plot-Einstellungen öffnen.\n\n"

                        + "§3/p warp\n"
                        + "§7Öffentliche Plot-Warps öffnen.\n\n"

                        + "§3/p setwarp <Kategorie> <Name>\n"
                        + "§7Öffentlichen Warp setzen.\n\n"

                        + "§3/p delwarp\n"
                        + "§7Öffentlichen Warp entfernen.",

                "§7§lPlot-Befehle II\n\n"

                        + "§3/p add <Spieler>\n"
                        + "§7Spieler dauerhaft hinzufügen.\n\n"

                        + "§3/p unadd <Spieler>\n"
                        + "§7Spieler wieder entfernen.\n\n"

                        + "§3/p trust <Spieler>\n"
                        + "§74 Stunden Baurechte geben.\n\n"

                        + "§3/p untrust <Spieler>\n"
                        + "§7Trust-Rechte entziehen.\n\n"

                        + "§3/p merge\n"
                        + "§7Eigene Nachbarplots verbinden.\n\n"

                        + "§3/p setowner <Spieler>\n"
                        + "§7Plot für 25.000 Coins übertragen.\n\n"

                        + "§3/p accept\n"
                        + "§7Plot-Angebot annehmen.\n\n"

                        + "§3/p delete\n"
                        + "§7Aktuelles Plot löschen.",

                "§7§lServer-Befehle I\n\n"

                        + "§3/spawn\n"
                        + "§3/farmwelt\n"
                        + "§3/jobs\n"
                        + "§3/rang\n"
                        + "§3/titel\n"
                        + "§3/farbcodes\n"
                        + "§3/crate\n"
                        + "§3/booster\n"
                        + "§3/rucksack\n"
                        + "§3/trash",

                "§7§lServer-Befehle II\n\n"

                        + "§3/pay <Spieler> <Betrag>\n"
                        + "§3/handelschat <Nachricht>\n"
                        + "§3/auktion\n"
                        + "§3/ah create <Preis>\n"
                        + "§3/msg <Spieler> <Nachricht>\n"
                        + "§3/r\n"
                        + "§3/msgtoggle",

                "§7§lServer-Befehle III\n\n"

                        + "§3/tpa <Spieler>\n"
                        + "§3/tpahere <Spieler>\n"
                        + "§3/tpaccept\n"
                        + "§3/tpdeny\n"
                        + "§3/tpatoggle\n\n"

                        + "§3/fly\n"
                        + "§3/glow\n"
                        + "§3/repair\n"
                        + "§3/anvil\n"
                        + "§3/wb\n"
                        + "§3/ec\n"
                        + "§3/setspawn\n"
                        + "§3/pwelt\n\n"

                        + "§7Einige Befehle sind nur für Premium oder Teammitglieder verfügbar."
        );

        book.setItemMeta(meta);
        player.openBook(book);
    }

    /**
     * Turns a location into a plot key by integer division by 35. Example: x 31, z 10 gives plotX
     * 0 and relX 31, the road between "0,0" and "1,0"; that position returns "0,0" only when "0,0"
     * is claimed and merged with "1,0". Negative coordinates work through floorDiv and floorMod: x
     * -3 gives plotX -1 and relX 32.
     */
    private String getPlotKeyAt(Location loc) {
        if (loc.getWorld() == null || !loc.getWorld().getName().equals("CityBuild")) return null;

        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int plotX = Math.floorDiv(x, 35);
        int plotZ = Math.floorDiv(z, 35);
        int relX = Math.floorMod(x, 35);
        int relZ = Math.floorMod(z, 35);

        if (relX < 30 && relZ < 30) return plotX + "," + plotZ;

        // On a road: the position only counts as part of a claimed plot merged across it
        String[] candidates;
        if (relX >= 30 && relZ < 30) {
            candidates = new String[]{plotX + "," + plotZ, (plotX + 1) + "," + plotZ};
        } else if (relZ >= 30 && relX < 30) {
            candidates = new String[]{plotX + "," + plotZ, plotX + "," + (plotZ + 1)};
        } else {
            // At a road crossing all four surrounding plots are candidates, and the crossing
            // belongs to the first claimed one that is merged with another candidate.
            candidates = new String[]{
                    plotX + "," + plotZ,
                    (plotX + 1) + "," + plotZ,
                    plotX + "," + (plotZ + 1),
                    (plotX + 1) + "," + (plotZ + 1)
            };
        }

        for (String candidate : candidates) {
            if (!plots.containsKey(candidate)) continue;
            for (String other : candidates) {
                if (!candidate.equals(other) && isPlotsMerged(candidate, other)) return candidate;
            }
        }
        return null;
    }

    /**
     * Compares as strings, not numbers, so "10,0" and "9,0" give "10,0|9,0"; only a consistent
     * order is needed, not a numeric one.
     */
    private String normalizePlotConnection(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private boolean isPlotsMerged(String a, String b) {
        return mergedPlotConnections.contains(normalizePlotConnection(a, b));
    }

    /**
     * Keys are parsed back from "x,z" text, so a key that is not two integers throws
     * NumberFormatException here.
     */
    private String getAdjacentPlotKey(String plotKey, int dx, int dz) {
        String[] parts = plotKey.split(",");
        return (Integer.parseInt(parts[0]) + dx) + "," + (Integer.parseInt(parts[1]) + dz);
    }

    /**
     * Looks at the four neighbours in the order +x, -x, +z, -z and merges the first one the player
     * owns that is not yet merged, so each command merges one pair.
     */
    private void handlePlotMerge(Player player, String plotKey) {
        if (plotKey == null || !plots.containsKey(plotKey) || !plots.get(plotKey).equals(player.getUniqueId())) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDu musst auf einem deiner eigenen Plots stehen, um /p merge zu benutzen.");
            return;
        }

        String[] neighbors = new String[]{
                getAdjacentPlotKey(plotKey, 1, 0),
                getAdjacentPlotKey(plotKey, -1, 0),
                getAdjacentPlotKey(plotKey, 0, 1),
                getAdjacentPlotKey(plotKey, 0, -1)
        };

        String target = null;
        for (String neighbor : neighbors) {
            if (plots.containsKey(neighbor) && plots.get(neighbor).equals(player.getUniqueId())) {
                if (!isPlotsMerged(plotKey, neighbor)) {
                    target = neighbor;
                    break;
                }
            }
        }

        if (target == null) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§cEs gibt kein direkt angrenzendes eigenes Plot, das noch nicht gemergt ist.");
            return;
        }

        mergedPlotConnections.add(normalizePlotConnection(plotKey, target));
        updatePlotBorder(player.getWorld(), plotKey, true);
        updatePlotBorder(player.getWorld(), target, true);
        updateMergedPlotSurface(player.getWorld(), plotKey, target, true);
        saveAllData();

        player.sendMessage("§8┃ §6CityBuild §8» §7§aDeine beiden Plots §e" + plotKey + " §aund §e" + target + " §awurden zu einem großen Plot verbunden!");
    }

    private void updateMergedPlotSurface(World world, String a, String b, boolean merged) {
        if (world == null || a == null || b == null || !merged) return;
        String[] pa = a.split(",");
        String[] pb = b.split(",");
        int ax = Integer.parseInt(pa[0]);
        int az = Integer.parseInt(pa[1]);
        int bx = Integer.parseInt(pb[0]);
        int bz = Integer.parseInt(pb[1]);
        // Only plots that share a side can be merged; diagonal pairs and distant keys return
        // without changes.
        boolean horizontal = az == bz && Math.abs(ax - bx) == 1;
        boolean vertical = ax == bx && Math.abs(az - bz) == 1;
        if (!horizontal && !vertical) return;

        // Replace the road strip between the two plots with grass
        if (horizontal) {
            // Example: "0,0" with "1,0" grasses x 30 to 34 over z 0 to 29, the road strip along
            // the shared side but not the road crossings at its ends.
            int roadStartX = Math.min(ax, bx) * 35 + 30;
            int zStart = az * 35;
            for (int x = roadStartX; x < roadStartX + 5; x++) {
                for (int z = zStart; z < zStart + 30; z++) {
                    world.getBlockAt(x, 64, z).setType(Material.GRASS_BLOCK);
                    world.getBlockAt(x, 65, z).setType(Material.AIR);
                }
            }
        } else {
            int roadStartZ = Math.min(az, bz) * 35 + 30;
            int xStart = ax * 35;
            for (int z = roadStartZ; z < roadStartZ + 5; z++) {
                for (int x = xStart; x < xStart + 30; x++) {
                    world.getBlockAt(x, 64, z).setType(Material.GRASS_BLOCK);
                    world.getBlockAt(x, 65, z).setType(Material.AIR);
                }
            }
        }
    }

    /**
     * Scans squares of growing radius around grid key "0,0", from radius 0 to 9, and returns the
     * first unclaimed key in x-then-z order. Example: with only "0,0" claimed it returns "-1,-1".
     * Null means all 19 × 19 = 361 keys are taken.
     */
    private String findNearestFreePlot(Location loc) {
        for (int r = 0; r < 10; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    String key = x + "," + z;
                    if (!plots.containsKey(key)) return key;
                }
            }
        }
        return null;
    }

    /**
     * Repaints the slab ring at Y 65 around the 30 × 30 plot: dark oak when claimed, oak when not,
     * and grass on each side merged with a neighbour, so that merged plots read as one area.
     */
    private void updatePlotBorder(World world, String plotKey, boolean claimed) {
        if (world == null) return;
        String[] parts = plotKey.split(",");
        int pX = Integer.parseInt(parts[0]) * 35, pZ = Integer.parseInt(parts[1]) * 35;
        Material mat = claimed ? Material.DARK_OAK_SLAB : Material.OAK_SLAB;
        boolean mergedLeft = isPlotsMerged(plotKey, getAdjacentPlotKey(plotKey, -1, 0));
        boolean mergedRight = isPlotsMerged(plotKey, getAdjacentPlotKey(plotKey, 1, 0));
        boolean mergedTop = isPlotsMerged(plotKey, getAdjacentPlotKey(plotKey, 0, -1));
        boolean mergedBottom = isPlotsMerged(plotKey, getAdjacentPlotKey(plotKey, 0, 1));

        for (int x = 0; x < 30; x++) for (int z = 0; z < 30; z++) {
            if (x == 0 || x == 29 || z == 0 || z == 29) {
                if ((x == 0 && mergedLeft) || (x == 29 && mergedRight) || (z == 0 && mergedTop) || (z == 29 && mergedBottom)) {
                    world.getBlockAt(pX + x, 65, pZ + z).setType(Material.GRASS_BLOCK);
                } else {
                    world.getBlockAt(pX + x, 65, pZ + z).setType(mat);
                }
            }
        }
    }

    /**
     * Owners, permanent members and players whose trust has not yet expired may build; an
     * unclaimed plot grants nobody access.
     */
    private boolean hasPlotAccess(Player player, String plotKey) {
        if (!plots.containsKey(plotKey)) return false;
        UUID ownerUUID = plots.get(plotKey);
        if (ownerUUID.equals(player.getUniqueId())) return true;
        Set<UUID> added = addedPlayers.get(plotKey);
        if (added != null && added.contains(player.getUniqueId())) return true;
        Map<UUID, Long> trusted = trustedPlayers.get(plotKey);
        return trusted != null && trusted.containsKey(player.getUniqueId()) && trusted.get(player.getUniqueId()) > System.currentTimeMillis();
    }

    /**
     * Runs every 30 seconds, removes lapsed trust and plots left with no trust, and saves only
     * when something was removed.
     */
    private void checkTrustedPlayers() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Map.Entry<String, Map<UUID, Long>>> plotIterator = trustedPlayers.entrySet().iterator();
        while (plotIterator.hasNext()) {
            Map<UUID, Long> trusted = plotIterator.next().getValue();
            int before = trusted.size();
            trusted.entrySet().removeIf(entry -> entry.getValue() <= now);
            if (trusted.size() != before) changed = true;
            if (trusted.isEmpty()) plotIterator.remove();
        }
        if (changed) saveAllData();
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!player.getWorld().getName().equals("CityBuild")) return;

        String fromPlot = getPlotKeyAt(event.getFrom());
        String toPlot = getPlotKeyAt(event.getTo());

        // Most move events, including head turns, stay inside one key and return here before any
        // further work.
        if (Objects.equals(fromPlot, toPlot)) return;

        if (toPlot != null && plots.containsKey(toPlot)) {
            UUID ownerUUID = plots.get(toPlot);
            Map<String, Boolean> flags = plotFlags.getOrDefault(toPlot, Collections.emptyMap());

            boolean allPlayersAllowed = flags.getOrDefault("entry", true);
            if (!allPlayersAllowed && !hasPlotAccess(player, toPlot)) {
                // Setting the destination to the origin cancels the step while still allowing head
                // movement.
                event.setTo(event.getFrom());
                player.sendMessage("§8┃ §6Plot §8» §c§lZutritt verweigert §8┃ §7Dieses Plot ist nur für §ePlotmitglieder §7freigegeben.");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.8f);
                return;
            }

            String lastPlot = lastEnteredPlot.get(player.getUniqueId());
            if (lastPlot == null || !lastPlot.equals(toPlot)) {
                lastEnteredPlot.put(player.getUniqueId(), toPlot);
                OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerUUID);
                String ownerName = owner.getName();
                player.sendMessage("§8┃ §6Plot §8» §7Du betrittst das Grundstück von §e" + (ownerName != null ? ownerName : "Unbekannt") + "§7.");

                boolean flyAllowed = flags.getOrDefault("fly", true);
                if (!flyAllowed) {
                    forcedNoFlyOnPlot.put(player.getUniqueId(), true);
                    if (player.isFlying()) player.setFlying(false);
                    player.setAllowFlight(false);
                    player.sendMessage("§8┃ §6Plot §8» §c§lFLIEGEN VERBOTEN §8┃ §7Auf dem Plot von §e" + (ownerName != null ? ownerName : "Unbekannt") + " §7ist Fliegen nicht erlaubt.");
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.2f);
                } else {
                    forcedNoFlyOnPlot.remove(player.getUniqueId());
                    // Flight is given back only to players with premium features, a fly pass, or a
                    // running fly booster.
                    if (canUseFly(player) || isBoosterActive("fly")) player.setAllowFlight(true);
                }
            }
        } else if (fromPlot != null) {
            // Only players whose flight a plot switched off get it back when leaving onto a road.
            if (forcedNoFlyOnPlot.remove(player.getUniqueId()) != null) {
                if (canUseFly(player) || isBoosterActive("fly")) player.setAllowFlight(true);
            }
        }

        if (toPlot == null) lastEnteredPlot.remove(player.getUniqueId());
    }

    @EventHandler
    public void onCityBuildPvP(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (!isPlayerCausedDamage(event.getDamager())) return;
        World world = event.getEntity().getWorld();
        if (world == null || !world.getName().equals("CityBuild")) return;
        event.setCancelled(true);
    }

    private boolean isPlayerCausedDamage(Entity damager) {
        if (damager instanceof Player) return true;
        if (damager instanceof Projectile projectile) return projectile.getShooter() instanceof Player;
        return false;
    }

    @EventHandler
    public void onCityBuildMobSpawn(CreatureSpawnEvent event) {
        if (!event.getLocation().getWorld().getName().equals("CityBuild")) return;
        String plotKey = getPlotKeyAt(event.getLocation());
        if (plotKey == null || !plots.containsKey(plotKey)) return;
        boolean mobSpawn = plotFlags.getOrDefault(plotKey, Collections.emptyMap()).getOrDefault("mob_spawn", true);
        if (!mobSpawn) event.setCancelled(true);
    }

    @EventHandler
    public void onCityBuildMobDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!player.getWorld().getName().equals("CityBuild")) return;
        String plotKey = getPlotKeyAt(player.getLocation());
        if (plotKey == null || !plots.containsKey(plotKey)) return;
        boolean allow = plotFlags.getOrDefault(plotKey, Collections.emptyMap()).getOrDefault("mob_damage", false);
        if (!allow && event.getDamager() instanceof Monster) event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerPortal(PlayerPortalEvent event) {
        if (event.getTo() == null || event.getTo().getWorld() == null) return;
        if (!"Farmwelt_the_end".equals(event.getTo().getWorld().getName())) return;

        boolean allowed = event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL
                && event.getFrom().getWorld() != null
                && "Farmwelt".equals(event.getFrom().getWorld().getName());
        if (allowed) return;

        event.setCancelled(true);
        event.getPlayer().sendMessage("§8┃ §6CityBuild §8» §7§cDas End kann nur über das End-Portal in der Farmwelt betreten werden.");
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null || event.getTo().getWorld() == null) return;

        if ("Farmwelt_the_end".equals(event.getTo().getWorld().getName())) {
            boolean allowed = event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL
                    && event.getFrom().getWorld() != null
                    && "Farmwelt".equals(event.getFrom().getWorld().getName());
            if (!allowed) {
                event.setCancelled(true);
                event.getPlayer().sendMessage("§8┃ §6CityBuild §8» §7§cDas End kann nur über das End-Portal in der Farmwelt betreten werden.");
                return;
            }
        }

        Player player = event.getPlayer();
        if (!event.getTo().getWorld().getName().equals("CityBuild")) return;

        String toPlot = getPlotKeyAt(event.getTo());
        if (toPlot == null || !plots.containsKey(toPlot)) return;

        boolean allPlayersAllowed = plotFlags.getOrDefault(toPlot, Collections.emptyMap()).getOrDefault("entry", true);
        if (!allPlayersAllowed && !hasPlotAccess(player, toPlot)) {
            event.setCancelled(true);
            player.sendMessage("§8┃ §6Plot §8» §c§lZutritt verweigert §8┃ §7Dieses Plot ist nur für §ePlotmitglieder §7freigegeben.");
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        Integer flyMinutes = meta.getPersistentDataContainer().get(flyPassData, PersistentDataType.INTEGER);
        if (flyMinutes != null) {
            event.setCancelled(true);
            long expire = System.currentTimeMillis() + (flyMinutes * 60L * 1000L);
            // The later expiry wins, so passes do not add up. Example: 60 minutes left and a
            // 30-minute pass used keeps the 60 minutes.
            flyPassExpirations.put(player.getUniqueId(), Math.max(flyPassExpirations.getOrDefault(player.getUniqueId(), 0L), expire));
            // Lowering the amount to 0 leaves the hand slot empty, so a single item is used up.
            item.setAmount(item.getAmount() - 1);
            // On a plot with flying turned off the pass waits until the player leaves it.
            if (isFlyAllowedOnPlot(player)) player.setAllowFlight(true);
            player.sendMessage("§8┃ §6CityBuild §8» §7§aFly-Rechte für §e" + (flyMinutes >= FLY_PASS_LARGE_MINUTES ? "24 Stunden" : (flyMinutes == FLY_PASS_MEDIUM_MINUTES ? "2 Stunden" : "30 Minuten")) + " §aaktiviert!");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
            saveAllData();
            return;
        }

        Integer voucherAmount = meta.getPersistentDataContainer().get(coinVoucherData, PersistentDataType.INTEGER);
        if (voucherAmount != null) {
            event.setCancelled(true);
            double balance = playerCoins.getOrDefault(player.getUniqueId(), 0.0);
            playerCoins.put(player.getUniqueId(), balance + voucherAmount);
            item.setAmount(item.getAmount() - 1);
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast einen Gutschein über §6" + MONEY_FORMAT.format(voucherAmount) + " Coins §a eingelöst!");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
            saveAllData();
            return;
        }

        String crateType = meta.getPersistentDataContainer().get(crateKeyData, PersistentDataType.STRING);
        if (crateType != null) {
            event.setCancelled(true);
            item.setAmount(item.getAmount() - 1);
            // merge adds 1 to the existing count or starts it at 1.
            activatedCrateKeys.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>()).merge(crateType, 1, Integer::sum);
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast einen " + getCrateDisplayName(crateType) + " §aaktiviert! Nutze §e/crate §azum Öffnen.");
            player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1f);
            saveAllData();
        }
    }

}
