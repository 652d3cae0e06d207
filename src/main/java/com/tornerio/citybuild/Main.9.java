package com.tornerio.citybuild;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.CommandExecutor;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Rank names are stored as given and matched case-insensitively elsewhere; a player with no
     * entry is treated as "Spieler".
     */
    private final Map<UUID, String> playerRanks = new HashMap<>();
    /**
     * A LinkedHashMap keeps listings in insertion order, which fixes their order and page
     * placement in the auction GUI.
     */
    private final Map<UUID, AuctionItem> auctionHouse = new LinkedHashMap<>();
    /**
     * Per-player count of activated keys per crate type; consumeActivatedCrateKey never leaves a
     * zero count behind.
     */
    private final Map<UUID, Map<String, Integer>> activatedCrateKeys = new HashMap<>();
    private final Map<UUID, BanEntry> activeBans = new HashMap<>();
    private final Map<UUID, MuteEntry> activeMutes = new HashMap<>();
    /**
     * The crate spinner only draws while the player's UUID is in this set.
     */
    private final Set<UUID> activeCrateAnimations = new HashSet<>();

    private NamespacedKey specialItemData;
    private static final DecimalFormat MONEY_FORMAT;

    /**
     * Each construction draws a new random auctionId; the item is stored as passed, without a
     * copy.
     */
    public static class AuctionItem {
        private final UUID auctionId;
        private final UUID sellerUUID;
        private final String sellerName;
        private final ItemStack item;
        private final double price;

        public AuctionItem(UUID sellerUUID, String sellerName, ItemStack item, double price) {
            this.auctionId = UUID.randomUUID();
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

    
    /**
     * The flag is written and saved before the item is handed out, so any later call for the same
     * player and key returns early.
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

        // Level 10 is above the vanilla maximum, so the restriction flag must be true for these
        // enchantments to apply.
        meta.addEnchant(Enchantment.LUCK, 10, true);
        meta.addEnchant(Enchantment.LURE, 10, true);
        meta.addEnchant(Enchantment.DURABILITY, 10, true);

        rod.setItemMeta(meta);
        return rod;
    }

    private ItemStack createHunterSpawner() {
        ItemStack spawner = new ItemStack(Material.SPAWNER);
        BlockStateMeta meta = (BlockStateMeta) spawner.getItemMeta();

        if (meta != null) {
            meta.setDisplayName("§d§lJägers Glück");

            List<String> lore = new ArrayList<>();
            lore.add("§7");
            lore.add("§8» §dDieses Item kann nur durch den Job Jäger erhalten werden.");
            meta.setLore(lore);

            // This tag, not the display name, is what identifies the reward item.
            meta.getPersistentDataContainer().set(
                    specialItemData,
                    PersistentDataType.STRING,
                    "zombie_spawner_reward"
            );

            // getBlockState returns a copy; the spawner type only sticks once it is written back
            // with setBlockState.
            if (meta.getBlockState() instanceof CreatureSpawner) {
                CreatureSpawner creatureSpawner = (CreatureSpawner) meta.getBlockState();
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
     * True when the block below is not log-like; matching name suffixes covers every wood variant,
     * including nether stems and hyphae.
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
     * Breadth-first over all 26 neighbours, breaking at most 256 log-like blocks. Non-wood blocks
     * are marked visited but never expanded, so the search stays inside connected wood.
     */
    private void fellTree(Block start, Player player) {
        Set<Block> visited = new HashSet<>();
        ArrayDeque<Block> queue = new ArrayDeque<>();
        queue.add(start);

        int broken = 0;

        // Only broken blocks count toward the cap; skipped non-wood blocks do not.
        while (!queue.isEmpty() && broken < 256) {
            Block block = queue.poll();

            // A block reached from several neighbours is queued more than once; this check
            // processes it only once.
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
                // Drops must be read before the block becomes air, since air yields none; at level
                // 25 or higher they go to the job backpack instead of the ground.
                Collection<ItemStack> drops = block.getDrops(player.getInventory().getItemInMainHand(), player);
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
     * The caller must add the player's UUID to activeCrateAnimations first, or the spinner stays
     * empty. The timer repaints every 2 ticks from tick 0, and the finisher cancels it at tick 40,
     * giving about 20 spins.
     */
    private void startCrateAnimation(Player player, String type) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §6Crate Animation §8✦");
        fillCrateBackground(inv);
        player.openInventory(inv);

        Random random = new Random();
        UUID uuid = player.getUniqueId();

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            int counter = 0;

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
                // Slot 13 is the centre of the 27-slot grid, the same slot the reward GUI uses.
                inv.setItem(13, spin);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.4f, 1f + random.nextFloat());

                counter++;
                if (counter >= 20) {
                }
            }
        }, 0L, 2L);

        Bukkit.getScheduler().runTaskLater(this, () -> {
            task.cancel();
            ItemStack reward = rollCrateReward(type);
            // The flag is cleared before the online check, so a player who left is not held in the
            // set.
            activeCrateAnimations.remove(uuid);

            if (!player.isOnline()) {
                return;
            }

            // Separate clones keep the given stack and the displayed stack independent.
            giveItemOrDrop(player, reward.clone());
            saveAllData();
            openCrateRewardGUI(player, type, reward.clone());
            // Stripping " §7Schlüssel" turns the key's display name into the crate's name.
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast deine " + getCrateDisplayName(type).replace(" §7Schlüssel", "") + " §aerfolgreich geöffnet!");
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }, 40L);
    }

    /**
     * Exact comparison including colour codes; it must stay identical to the title used in
     * startCrateAnimation.
     */
    private boolean isCrateAnimation(String title) {
        return title.equals("§8✦ §6Crate Animation §8✦");
    }

    /**
     * Expired mutes are dropped lazily here and persisted. There is no permanent value: any
     * expiresAt at or before now, including 0, ends the mute.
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
     * Slots 11, 13 and 15 select permanent, one week and one year; 22 cancels. Click handling must
     * use these slots and this exact title.
     */
    private void openBanGUI(Player staff, OfflinePlayer target) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §cBan-Menü §8✦");
        fillMenuBackground(inv);

        // getName can be null for a player the server has never seen.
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

    private void fillMenuBackground(Inventory inv) {
        // The "§r" name keeps the panes from showing a visible name. Only empty slots are filled.
        ItemStack glass = createMenuItem(Material.GRAY_STAINED_GLASS_PANE, "§r");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, glass);
            }
        }
    }

    /**
     * put replaces any existing ban on the same target. The entry is saved before the kick, and
     * the kick text is built from that entry.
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
        // Any rank other than "Admin", in any case, is shown as "Moderator".
        String staffLabel = ban.staffRank.equalsIgnoreCase("Admin") ? "Admin" : "Moderator";
        return "§8§m                         §r\n" +
                "§c§l      SERVER-BANN      §r\n" +
                "§7Du wurdest vom Server gebannt.\n" +
                "§7Gebannt von: §e" + staffLabel + ": §f" + ban.staffName + "\n" +
                "§7Dauer: §c" + getBanDurationText(ban) + "\n" +
                "§8§m                         §r";
    }

    /**
     * Zero when no timestamp exists, never negative. Example: cooldown 60000 with the last use
     * 20000 ms ago gives 40000.
     */
    private long getCooldownRemaining(Map<UUID, Long> map, UUID uuid, long cooldown) {
        Long last = map.get(uuid);
        if (last == null) {
            return 0L;
        }

        return Math.max(0L, cooldown - (System.currentTimeMillis() - last));
    }

    /**
     * Rounds up to whole seconds, with at least 1. Example: 61001 ms becomes 62 s, "1m 2s"; 0 ms
     * gives "0m 1s".
     */
    private String formatCooldown(long millis) {
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        long min = seconds / 60L;
        long sec = seconds % 60L;
        return min + "m " + sec + "s";
    }

    private void updateGlowTeam(Player player) {
        // Built from the UUID, so each player gets a separate team on every viewer's scoreboard.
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
            // Iterates over a copy because entries are removed during the loop; this leaves the
            // player's current name as the team's only entry.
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
     * Returns false without changes when no key is available. A count of 1 removes the entry so
     * that no zero counts remain. Nothing is saved here.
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
     * page is zero-based and the title shows page + 1. Slots 0 to 44 hold listings and 45 to 53
     * the glass bar. Example: page 1 shows entries 45 to 89. A page past the end leaves the grid
     * empty because end falls below start.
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

        int slot = 0;
        for (int i = start; i < end; i++) {
            AuctionItem auc = auctions.get(i);
            // The lore is added to a clone, so the stored auction item keeps its own lore.
            ItemStack displayItem = auc.getItem().clone();
            ItemMeta meta = displayItem.getItemMeta();
            
            if (meta != null) {
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("§7");
                lore.add("§8» §fVerkäufer: §e" + auc.getSellerName());
                lore.add("§8» §fPreis: §a" + MONEY_FORMAT.format(auc.getPrice()) + " Coins");
                lore.add("§7");
                
                // The seller sees the take-back hint and everyone else sees the buy hint; the
                // click handler has to apply the same split.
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

}
