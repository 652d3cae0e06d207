package com.tornerio.citybuild;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    private static final String CITYBUILD_WORLD = "CityBuild";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes.
     */
    private static final long BOOSTER_DURATION_MS = 30 * 60 * 1000L;

    private static final double BOOSTER_PRICE = 10000.0;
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

    /**
     * 27 slots make three rows of nine. Slots 11, 13 and 15 sit in the middle row, with 13 at its
     * centre.
     */
    private static final int CRATE_GUI_SIZE = 27;
    private static final int CRATE_GUI_SLOT_BEGINNER = 11;
    private static final int CRATE_GUI_SLOT_ULTRA = 13;
    private static final int CRATE_GUI_SLOT_MYSTICAL = 15;

    private final Map<UUID, Double> playerCoins = new HashMap<>();
    /**
     * Keyed by booster type, not by player, so one purchase affects every online player until it
     * expires.
     */
    private final Map<String, Long> activeBoosters = new HashMap<>();
    private final Map<UUID, Long> flyPassExpirations = new HashMap<>();
    private NamespacedKey flyPassData;
    private NamespacedKey crateKeyData;
    private NamespacedKey coinVoucherData;
    private NamespacedKey specialItemData;

    private static final DecimalFormat MONEY_FORMAT;

    /**
     * The price is charged only after the active check, so a second buy of a running booster costs
     * nothing.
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
        // Effects are pushed to all players at once instead of waiting for the next periodic
        // update.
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

    private void updateBoosters() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Map.Entry<String, Long>> iterator = activeBoosters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            // An expiry equal to now counts as expired.
            if (entry.getValue() <= now) {
                iterator.remove();
                changed = true;
            }
        }
        // This runs on every pass, even when nothing expired, because the potion effects it
        // applies last only 40 ticks and must be renewed.
        updateBoosterEffects();
        if (changed) saveAllData();
    }

    private void updateBoosterEffects() {
        boolean flyBoost = isBoosterActive(FLY_BOOSTER_TYPE);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Inside CityBuild with the fly booster active, flight is granted only where
            // isFlyAllowedOnPlot allows it. setFlying(false) leaves players on the ground until
            // they toggle flight themselves.
            if (flyBoost && player.getWorld().getName().equals(CITYBUILD_WORLD) && isFlyAllowedOnPlot(player)) {
                player.setAllowFlight(true);
                player.setFlying(false);
            } else if (flyBoost && player.getWorld().getName().equals(CITYBUILD_WORLD) && !isFlyAllowedOnPlot(player)) {
                player.setFlying(false);
                player.setAllowFlight(false);
            } else if (!flyBoost && !flyPassExpirations.containsKey(player.getUniqueId())
                    && player.getWorld().getName().equals(CITYBUILD_WORLD) && !player.hasPermission("citybuild.fly")) {
                player.setAllowFlight(false);
            }

            // Only players with a level above 0 in the matching job get the effect.
            boolean speedEffect = (isBoosterActive(MINING_BOOSTER_TYPE) && getJobLevel(player, JOB_MINER) > 0)
                    || (isBoosterActive(WOODCUTTER_BOOSTER_TYPE) && getJobLevel(player, JOB_HOLZFAELLER) > 0);
            if (speedEffect) {
                // 40 ticks is 2 seconds, so the effect lapses shortly after it stops being
                // reapplied. The arguments make it ambient, hide particles and show the icon.
                player.addPotionEffect(new PotionEffect(PotionEffectType.FAST_DIGGING, 40, 0, true, false, true));
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 0, true, false, true));
            } else {
                // With no qualifying booster, these effects are removed whatever their source.
                player.removePotionEffect(PotionEffectType.FAST_DIGGING);
                player.removePotionEffect(PotionEffectType.SPEED);
            }

            boolean luckEffect = isBoosterActive(FISHING_BOOSTER_TYPE) && getJobLevel(player, JOB_FISCHER) > 0;
            if (luckEffect) player.addPotionEffect(new PotionEffect(PotionEffectType.LUCK, 40, 0, true, false, true));
            else player.removePotionEffect(PotionEffectType.LUCK);
        }
    }

    private void updateFlyPasses() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = flyPassExpirations.entrySet().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            // Expired passes are dropped even for offline players. Flight is only taken away when
            // no booster or permission still grants it.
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

        // Only Miner, Holzfäller and Fischer have boosters. Any other job name, including Jäger,
        // gets nothing here.
        if (boosterType == null || !isBoosterActive(boosterType)) return;
        UUID uuid = player.getUniqueId();
        playerCoins.put(uuid, playerCoins.getOrDefault(uuid, 0.0) + BOOSTER_REWARD_AMOUNT);
        // The cast prints the reward as "30" rather than "30.0".
        player.sendActionBar("§6" + jobName + " Booster §8» §a+" + (int) BOOSTER_REWARD_AMOUNT + " Coins");
    }

    private ItemStack createFlyPass(int minutes) {
        ItemStack pass = new ItemStack(Material.PAPER);
        ItemMeta meta = pass.getItemMeta();
        if (meta != null) {
            String label;
            // Any minute count other than 30 or 120 is labelled "24 Stunden". The real duration is
            // the stored minutes value, not the label.
            if (minutes == FLY_PASS_MEDIUM_MINUTES) {
                label = "2 Stunden";
            } else if (minutes == FLY_PASS_SMALL_MINUTES) {
                label = "30 Minuten";
            } else {
                label = "24 Stunden";
            }
            meta.setDisplayName("§3§l" + label + " Fly Rechte");
            meta.setLore(Arrays.asList("§7", "§8» §fRechtsklick zum Aktivieren", "§8» §fDauer: §e" + label, "§7"));
            // The minutes stored here are the item's duration. The display name and lore are only
            // text.
            meta.getPersistentDataContainer().set(flyPassData, PersistentDataType.INTEGER, minutes);
            pass.setItemMeta(meta);
        }
        return pass;
    }

    private void openCrateGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, CRATE_GUI_SIZE, "§8✦ §6Crates §8✦");
        // This fills every slot, so it must run before the crate items are placed, or it would
        // overwrite them.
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

    private ItemStack createCrateKey(String crateType) {
        ItemStack key = new ItemStack(Material.TRIPWIRE_HOOK);
        ItemMeta meta = key.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(getCrateDisplayName(crateType));
            meta.setLore(Arrays.asList("§7", "§8» §fÖffne §e/crate", "§8» §fRechtsklick: §aEinlösen/aktivieren", "§7"));
            // Stored lowercase so the exact-match comparisons in rollCrateReward agree with it.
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
            meta.getPersistentDataContainer().set(coinVoucherData, PersistentDataType.INTEGER, coins);
            voucher.setItemMeta(meta);
        }
        return voucher;
    }

    private void giveItemOrDrop(Player player, ItemStack item) {
        // addItem returns what did not fit, keyed by argument index. Each leftover is dropped at
        // the player's feet, so nothing is lost when the inventory is full.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    private ItemStack rollCrateReward(String crateType) {
        // The roll is uniform over 0 to 9999 and each threshold is an exclusive upper bound, so a
        // band's chance is its width divided by 10000. The thresholds must stay ascending; a
        // smaller bound placed after a larger one could never match.
        int roll = new Random().nextInt(LOOT_ROLL_LIMIT);
        // Each of the three special items takes a 200-wide band (2% each, 6% together) in every
        // crate, before the crate-specific tables are checked.
        if (roll < 200) return createDiamondCap();
        if (roll < 400) return createQuartzHunter();
        if (roll < 600) return createRobinDagger();

        // Matching is exact, so the type must already be lowercase, as createCrateKey stores it.
        // Any type other than beginner or ultra falls through to the mystical table.
        if (crateType.equals(CRATE_KEY_BEGINNER)) {
            // Beginner bands: fly passes 1.5% each, ultra key 0.5% (1050 to 1099), vouchers 12%,
            // and the remaining item bands fill up to 10000.
            if (roll < 750) return createFlyPass(FLY_PASS_SMALL_MINUTES);
            if (roll < 900) return createFlyPass(FLY_PASS_MEDIUM_MINUTES);
            if (roll < 1050) return createFlyPass(FLY_PASS_LARGE_MINUTES);
            if (roll < 1100) return createCrateKey(CRATE_KEY_ULTRA);
            // Voucher value is COIN_VOUCHER_MIN plus 0 to 80000, so 20000 to 100000 inclusive.
            if (roll < 2300) return createCoinVoucher(COIN_VOUCHER_MIN + new Random().nextInt(COIN_VOUCHER_MAX - COIN_VOUCHER_MIN + 1));
            // nextInt(n) gives 0 to n-1, so 16 + nextInt(17) yields 16 to 32. The other stack
            // sizes follow the same pattern.
            if (roll < 3900) return new ItemStack(Material.IRON_INGOT, 16 + new Random().nextInt(17));
            if (roll < 5300) return new ItemStack(Material.GOLD_INGOT, 8 + new Random().nextInt(9));
            if (roll < 6800) return new ItemStack(Material.DIAMOND, 2 + new Random().nextInt(5));
            if (roll < 8000) return new ItemStack(Material.EMERALD, 4 + new Random().nextInt(9));
            if (roll < 9000) return new ItemStack(Material.GOLDEN_APPLE, 1);
            if (roll < 9500) return new ItemStack(Material.EXPERIENCE_BOTTLE, 16 + new Random().nextInt(17));
            return new ItemStack(Material.IRON_BLOCK, 2 + new Random().nextInt(4));
        }

        if (crateType.equals(CRATE_KEY_ULTRA)) {
            // Ultra bands: small fly pass 5%, medium and large 2% each, mystical key 1% (900 to
            // 999).
            if (roll < 500) return createFlyPass(FLY_PASS_SMALL_MINUTES);
            if (roll < 700) return createFlyPass(FLY_PASS_MEDIUM_MINUTES);
            if (roll < 900) return createFlyPass(FLY_PASS_LARGE_MINUTES);
            if (roll < 1000) return createCrateKey(CRATE_KEY_MYSTICAL);
            // 40000 plus 0 to 100000 gives 40000 to 140000.
            if (roll < 2300) return createCoinVoucher(40000 + new Random().nextInt(100001));
            if (roll < 3600) return new ItemStack(Material.DIAMOND_BLOCK, 2 + new Random().nextInt(4));
            if (roll < 4900) return new ItemStack(Material.EMERALD_BLOCK, 2 + new Random().nextInt(4));
            if (roll < 6200) return new ItemStack(Material.GOLD_BLOCK, 4 + new Random().nextInt(5));
            if (roll < 7600) return new ItemStack(Material.NETHERITE_SCRAP, 2 + new Random().nextInt(4));
            if (roll < 8700) return new ItemStack(Material.GOLDEN_APPLE, 2 + new Random().nextInt(3));
            if (roll < 9500) return new ItemStack(Material.EXPERIENCE_BOTTLE, 32 + new Random().nextInt(33));
            return new ItemStack(Material.NETHERITE_INGOT, 1 + new Random().nextInt(2));
        }

        // mystical
        if (roll < 500) return createFlyPass(FLY_PASS_SMALL_MINUTES);
        if (roll < 700) return createFlyPass(FLY_PASS_MEDIUM_MINUTES);
        if (roll < 900) return createFlyPass(FLY_PASS_LARGE_MINUTES);
        // 60000 plus 0 to 140000 gives 60000 to 200000. This table has no key band.
        if (roll < 1200) return createCoinVoucher(60000 + new Random().nextInt(140001));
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

    private ItemStack createDiamondCap() {
        ItemStack item = new ItemStack(Material.DIAMOND_HELMET);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§b§3§lDiamond Cap");
        meta.setLore(Arrays.asList("§cVorsicht mit dieser Macht!"));
        // Level 10 exceeds the normal enchantment limits. The true flag makes addEnchant accept
        // that level anyway.
        meta.addEnchant(Enchantment.PROTECTION_ENVIRONMENTAL, 10, true);
        meta.addEnchant(Enchantment.DURABILITY, 10, true);
        meta.addEnchant(Enchantment.PROTECTION_FIRE, 10, true);
        meta.addEnchant(Enchantment.PROTECTION_EXPLOSIONS, 10, true);
        meta.addEnchant(Enchantment.MENDING, 1, true);
        // This tag, not the display name, identifies the item to hasSpecialItem.
        meta.getPersistentDataContainer().set(specialItemData, PersistentDataType.STRING, "diamond_cap");
        item.setItemMeta(meta);
        return item;
    }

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

    private boolean hasSpecialItem(ItemStack item, String itemType) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        // An item without the tag yields null from the container, and equals(null) is false.
        return itemType.equals(item.getItemMeta().getPersistentDataContainer().get(specialItemData, PersistentDataType.STRING));
    }

    private void updateSpecialItemEffects() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only the main hand counts. Holding the dagger in the off hand or carrying it gives
            // no effect.
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hasSpecialItem(hand, "robin_dagger")) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 40, 0, true, false, true));
            } else {
                // Any Strength effect is removed here, whatever its source, while the dagger is
                // not held.
                player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
            }
        }
    }

    /**
     * Each milestone is checked on its own, so a jump past several levels grants all of them in
     * one call. Job names match case-insensitively.
     */
    private void checkJobMilestoneRewards(Player player, String jobName, int level) {
        if (jobName.equalsIgnoreCase(JOB_FISCHER)) {
            // The reward item is created before giveJobRewardOnce is called, even if that
            // milestone was already claimed. The id string, such as "fischer_10", is the key
            // passed for that milestone, so changing it or the level constant changes which key is
            // used.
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
}
