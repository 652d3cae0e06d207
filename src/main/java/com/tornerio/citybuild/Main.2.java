package com.tornerio.citybuild;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

// Main plugin class. Declares the plugin's shared data maps and its nested record types for
// plots, auctions, bans and mutes, and writes all of that data to the plugin configuration
// when saving.
public final class Main extends JavaPlugin implements Listener, CommandExecutor {
    private final Map<String, UUID> plots = new HashMap<>();
    private final Map<UUID, Integer> claimCounts = new HashMap<>();
    private final Map<String, Map<String, Boolean>> plotFlags = new HashMap<>();
    private final Map<String, Set<UUID>> addedPlayers = new HashMap<>();
    private final Map<String, Map<UUID, Long>> trustedPlayers = new HashMap<>();
    private final Map<String, PlotWarp> plotWarps = new HashMap<>();
    private final Set<String> mergedPlotConnections = new HashSet<>();
    private final Map<UUID, Map<String, Integer>> jobLevels = new HashMap<>();
    private final Map<UUID, Map<String, Double>> jobXp = new HashMap<>();
    private final Map<UUID, Map<String, ItemStack[]>> jobBackpacks = new HashMap<>();
    private final Map<UUID, Double> playerCoins = new HashMap<>();
    private final Map<UUID, String> playerRanks = new HashMap<>();
    private final Map<UUID, Long> premiumExpirations = new HashMap<>();
    private final Map<UUID, Boolean> hasUsedTestRank = new HashMap<>();
    private final Map<UUID, String> selectedTitles = new HashMap<>();
    /**
     * Insertion order decides the index each listing is saved under.
     */
    private final Map<UUID, AuctionItem> auctionHouse = new LinkedHashMap<>();
    private final Map<UUID, Boolean> tpaEnabled = new HashMap<>();
    private final Map<UUID, Boolean> msgEnabled = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> activatedCrateKeys = new HashMap<>();
    private final Map<UUID, BanEntry> activeBans = new HashMap<>();
    private final Map<UUID, MuteEntry> activeMutes = new HashMap<>();
    private boolean chatOpen = true;
    private final Map<String, Long> activeBoosters = new HashMap<>();
    private final Map<UUID, Long> flyPassExpirations = new HashMap<>();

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
         * A fresh random id is drawn for every instance, since the constructor takes no id.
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

    /**
     * Ban record; expiresAt is in epoch milliseconds, and 0 means no expiry when saving.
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
     * Mute record; unlike BanEntry it has no staff rank, and expiresAt has no value meaning
     * permanent.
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
     * Writes every in-memory map into the plugin configuration, then saves it to disk once at the
     * end.
     */
    private void saveAllData() {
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

        for (Map.Entry<String, UUID> entry : plots.entrySet()) {
            // Owners are stored as UUID strings.
            getConfig().set("plots.owners." + entry.getKey(), entry.getValue().toString());
        }

        for (Map.Entry<UUID, Integer> entry : claimCounts.entrySet()) {
            getConfig().set("plots.claims." + entry.getKey(), entry.getValue());
        }
        // A HashSet has no fixed order, so the order of this list can differ between saves.
        getConfig().set("plots.merged", new ArrayList<>(mergedPlotConnections));

        // Sections cleared before rewriting lose entries that are no longer in their map; the
        // player, job, owner and claim sections above are not cleared, so keys from an earlier
        // save stay in them.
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
            // UUIDs are written as strings; a plot whose set is empty still gets an empty list.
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
            // The warp's own plotKey field is not written; the map key supplies the plot key in
            // the path.
            getConfig().set("plots.warps." + entry.getKey() + ".location", warp.location);
        }

        getConfig().set("job_backpacks", null);
        for (Map.Entry<UUID, Map<String, ItemStack[]>> playerEntry : jobBackpacks.entrySet()) {
            for (Map.Entry<String, ItemStack[]> jobEntry : playerEntry.getValue().entrySet()) {
                ItemStack[] contents = jobEntry.getValue();
                for (int i = 0; i < contents.length; i++) {
                    ItemStack item = contents[i];
                    // Empty and AIR slots are skipped and the slot index is kept as the key, so a
                    // backpack holding items only in slots 0 and 5 writes just those two keys, and
                    // an empty backpack writes nothing.
                    if (item != null && item.getType() != Material.AIR) {
                        getConfig().set("job_backpacks." + playerEntry.getKey() + "." + jobEntry.getKey() + "." + i, item);
                    }
                }
            }
        }

        // Listings are keyed by a running index in the map's insertion order, so three listings
        // become auctionhouse.0, auctionhouse.1 and auctionhouse.2; the auction id is stored as
        // its own field under each index.
        getConfig().set("auctionhouse", null);
        int auctionIndex = 0;
        for (AuctionItem auc : auctionHouse.values()) {
            getConfig().set("auctionhouse." + auctionIndex + ".id", auc.getAuctionId().toString());
            getConfig().set("auctionhouse." + auctionIndex + ".sellerUUID", auc.getSellerUUID().toString());
            getConfig().set("auctionhouse." + auctionIndex + ".sellerName", auc.getSellerName());
            getConfig().set("auctionhouse." + auctionIndex + ".price", auc.getPrice());
            getConfig().set("auctionhouse." + auctionIndex + ".item", auc.getItem());
            auctionIndex++;
        }

        // Values are expiry times in epoch milliseconds; boosters already expired at save time are
        // left out, and fly passes below are filtered the same way.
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

        getConfig().set("chat_open", chatOpen);

        getConfig().set("mutes", null);
        for (MuteEntry mute : activeMutes.values()) {
            // Unlike bans, 0 gets no special case here, so a mute with expiresAt 0 counts as
            // expired and is not written.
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
            // An expiresAt of 0 marks a ban without end and is always written; any other value at
            // or before the current time drops the ban from the saved data.
            if (ban.expiresAt != 0 && ban.expiresAt <= System.currentTimeMillis()) continue;

            String path = "bans." + ban.target;
            getConfig().set(path + ".targetName", ban.targetName);
            getConfig().set(path + ".staff", ban.staff.toString());
            getConfig().set(path + ".staffName", ban.staffName);
            getConfig().set(path + ".staffRank", ban.staffRank);
            getConfig().set(path + ".expiresAt", ban.expiresAt);
            getConfig().set(path + ".duration", ban.durationText);
        }

        // Only this call writes the file; every set above changes the in-memory configuration
        // alone.
        saveConfig();
    }
}
