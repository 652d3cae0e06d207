package com.tornerio.citybuild;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    // --- Datenspeicher ---
    private final Map<String, UUID> plots = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> jobLevels = new HashMap<>();
    private final Map<UUID, Map<String, Double>> jobXp = new HashMap<>();
    private final Map<UUID, Double> playerCoins = new HashMap<>();
    private final Map<UUID, String> playerRanks = new HashMap<>();
    private final Map<UUID, Long> premiumExpirations = new HashMap<>();
    private final Map<UUID, Boolean> hasUsedTestRank = new HashMap<>();
    private final Map<UUID, String> selectedTitles = new HashMap<>();
    private static final DecimalFormat MONEY_FORMAT;

    private void openRankShopGUI(Player player) {
        // The 27-slot menu is filled with blank glass first. Slots 11, 13 and 15 are then
        // overwritten with the three offers.
        Inventory inv = Bukkit.createInventory(null, 27, "§8» §6Ränge & Premium Shop");
        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        glassMeta.setDisplayName(" ");
        glass.setItemMeta(glassMeta);
        for (int i = 0; i < 27; i++) inv.setItem(i, glass);

        boolean usedTest = hasUsedTestRank.getOrDefault(player.getUniqueId(), false);
        // A barrier shows that the one-time test rank has already been used. The prices in the
        // lore are display text only.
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

    private void checkPremiumExpirations() {
        long now = System.currentTimeMillis();
        // Iterating over a copy lets entries be removed from premiumExpirations without a
        // ConcurrentModificationException.
        for (Map.Entry<UUID, Long> entry : new HashMap<>(premiumExpirations).entrySet()) {
            if (entry.getValue() <= now) {
                UUID uuid = entry.getKey();
                premiumExpirations.remove(uuid);
                // An expired entry always drops the rank to "Spieler" and clears the
                // prince/princess titles. Offline players only have their map entries changed;
                // their display updates happen here only if they are online.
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

    private void addJobProgress(Player player, String jobName, double xpAmount) {
        UUID uuid = player.getUniqueId();
        jobLevels.putIfAbsent(uuid, new HashMap<>());
        jobXp.putIfAbsent(uuid, new HashMap<>());
        int level = jobLevels.get(uuid).getOrDefault(jobName, 0);
        double xp = jobXp.get(uuid).getOrDefault(jobName, 0.0) + xpAmount;

        boolean leveledUp = false;
        // Each level costs a flat 500 XP, and the loop can grant several levels at once. For
        // example, level 3 with 480 XP plus 40 gives level 4 with 20 XP left. Levels stop at
        // 100000, where leftover XP is zeroed.
        while (xp >= 500.0 && level < 100000) {
            xp -= 500.0;
            level++;
            leveledUp = true;
        }
        if (level >= 100000) {
            level = 100000;
            xp = 0.0;
        }

        jobLevels.get(uuid).put(jobName, level);
        jobXp.get(uuid).put(jobName, xp);

        checkJobMilestoneRewards(player, jobName, level);
        // Coins use the level after any level-up, so level 4 earns 0.5 + 4 * 0.5 = 2.5 coins per
        // action.
        double earnedCoins = 0.5 + (level * 0.5);
        double rareBonus = 0.0;
        // The 0.25% roll adds a bonus between 10 and just under 15 coins on top of the base
        // amount.
        if (Math.random() < 0.0025) {
            rareBonus = 10.0 + (Math.random() * 5.0);
            earnedCoins += rareBonus;
        }
        double currentCoins = playerCoins.getOrDefault(uuid, 0.0);
        playerCoins.put(uuid, currentCoins + earnedCoins);

        addBoosterCoins(player, jobName);
        giveRareJobCrateKey(player, level);
        // All data is saved on every single job action, not just on level-ups.
        saveAllData();

        // XP stays below 500 after the loop, so this is normally 0 to 99. The cap keeps the bar
        // from ever showing 100%. For example, 250 XP shows 50%.
        int xpPercent = (int) Math.min(99, Math.floor((xp / 500.0) * 100));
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

    private void giveRareJobCrateKey(Player player, int level) {
        String crateType = null;
        double chance = 0.0;
        // Only levels 0–20, 60–70 and 90–100 can roll a key. Every other level returns without
        // one, including everything above 100.
        if (level >= 0 && level <= 20) { crateType = "beginner"; chance = 0.0015; }
        else if (level >= 60 && level <= 70) { crateType = "ultra"; chance = 0.0012; }
        else if (level >= 90 && level <= 100) { crateType = "mystical"; chance = 0.0008; }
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

        // In CityBuild, admins bypass all plot checks. A null key means the street, and a missing
        // entry in plots means the plot is unclaimed. The final return keeps farm-world job logic
        // from ever running in CityBuild.
        if (worldName.equals("CityBuild")) {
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
                // The extra 7 quartz come on top of the normal drops.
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

        // The backpack check runs before addJobProgress below. So the break that first reaches
        // level 25 still drops normally.
        if (getJobLevel(player, "Miner") >= 25 && isJobOre(mat)) {
            Collection<ItemStack> drops = event.getBlock().getDrops(tool, player);
            if (!drops.isEmpty()) {
                // Turning off world drops is what routes the items into the backpack. It happens
                // only when there actually are drops.
                event.setDropItems(false);
                for (ItemStack drop : drops) addToJobBackpack(player, "Miner", drop);
            }
        }

        // The suffix check also matches stripped logs and nether stems and hyphae.
        if (getJobLevel(player, "Holzfäller") >= 25 && (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE"))) {
            Collection<ItemStack> drops = event.getBlock().getDrops(tool, player);
            if (!drops.isEmpty()) {
                event.setDropItems(false);
                for (ItemStack drop : drops) addToJobBackpack(player, "Holzfäller", drop);
            }
        }

        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE")) {
            if (hasSpecialItem(tool, "woodcutter_axe") && isTreeBottom(event.getBlock())) {
                if (Math.random() < 0.10) {
                    // Cancelling stops the normal single-block break, and fellTree handles the
                    // tree instead.
                    event.setCancelled(true);
                    fellTree(event.getBlock(), player);
                }
            }
        }

        // Wood is checked first, and only one job gains XP per block.
        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE")) {
            addJobProgress(player, "Holzfäller", 5.0);
        } else if (isJobOre(mat)) {
            addJobProgress(player, "Miner", 4.0);
        }
    }

    private void addToJobBackpack(Player player, String jobName, ItemStack item) {
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) return;
        // Below level 25 there is no backpack, so the item goes straight to the player.
        if (getJobLevel(player, jobName) < 25) {
            giveItemOrDrop(player, item);
            return;
        }

        ItemStack[] contents = getBackpackContents(player, jobName);
        int remaining = item.getAmount();

        // The first pass tops up matching stacks, using the smaller of the two max stack sizes.
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack existing = contents[i];
            if (existing != null && existing.getType() != Material.AIR && existing.isSimilar(item)) {
                int max = Math.min(existing.getMaxStackSize(), item.getMaxStackSize());
                int free = max - existing.getAmount();
                if (free > 0) {
                    int add = Math.min(free, remaining);
                    existing.setAmount(existing.getAmount() + add);
                    remaining -= add;
                }
            }
        }

        // The second pass fills empty slots, with at most one full stack per slot.
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            if (contents[i] == null || contents[i].getType() == Material.AIR) {
                int add = Math.min(item.getMaxStackSize(), remaining);
                ItemStack newStack = item.clone();
                newStack.setAmount(add);
                contents[i] = newStack;
                remaining -= add;
            }
        }

        // Anything that fits in neither pass goes to the player or is dropped, so no amount is
        // lost.
        if (remaining > 0) {
            ItemStack leftover = item.clone();
            leftover.setAmount(remaining);
            giveItemOrDrop(player, leftover);
        }
    }

    /**
     * This list decides both Miner XP and which blocks are routed into the Miner backpack.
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
        // These are the same plot rules as breaking: street, unclaimed plot, then access.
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

        // XP is added before the level check, so the catch that reaches level 25 already goes into
        // the backpack.
        if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH) {
            addJobProgress(player, "Fischer", 20.0);
            if (getJobLevel(player, "Fischer") >= 25 && event.getCaught() instanceof Item caughtItem) {
                // The stack is cloned before the entity is removed, so the backpack gets its own
                // copy.
                ItemStack caught = caughtItem.getItemStack().clone();
                caughtItem.remove();
                addToJobBackpack(player, "Fischer", caught);
            }
            // Each catch has a separate 5% chance for a beginner key.
            if (Math.random() < 0.05) {
                giveItemOrDrop(player, createCrateKey("beginner"));
                player.sendMessage("§8┃ §6CityBuild §8» §7§a§lANGEL-GLÜCK! §7Du hast einen §aBeginner Crate Schlüssel §7geangelt!");
            }
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (event.getEntity().getKiller() instanceof Player player) {
            String worldName = player.getWorld().getName();
            if (!worldName.equals("Farmwelt") && !worldName.equals("Farmwelt_nether") && !worldName.equals("Farmwelt_the_end")) return;

            addJobProgress(player, "Jäger", 10.0);
            if (getJobLevel(player, "Jäger") >= 25) {
                // The loop works on a copy of the drops. Clearing them afterwards stops the world
                // from dropping them a second time.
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
            // Backpack contents are saved when the inventory is closed.
            if (job != null) saveOpenBackpack(player, job, event.getInventory());
            return;
        }
        // Clearing on close destroys whatever was put into the trash menu.
        if (isTrashMenu(title)) event.getInventory().clear();
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        // Dragging is blocked entirely in the plot settings menu.
        if (event.getView().getTitle().equals("§8» §6Plot Einstellungen")) event.setCancelled(true);
    }
}
