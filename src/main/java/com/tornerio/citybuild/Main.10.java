package com.tornerio.citybuild;
import java.text.DecimalFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * This maps a plot key to the owner's UUID. Warps and the plot list treat a key missing here
     * as having no plot.
     */
    private final Map<String, UUID> plots = new HashMap<>();
    private final Map<String, Map<String, Boolean>> plotFlags = new HashMap<>();
    private final Map<String, PlotWarp> plotWarps = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> jobLevels = new HashMap<>();
    private final Map<UUID, Map<String, Double>> jobXp = new HashMap<>();
    /**
     * Each job's backpack is a 27-slot array that matches the backpack inventory size.
     */
    private final Map<UUID, Map<String, ItemStack[]>> jobBackpacks = new HashMap<>();

    /**
     * The category always holds one of the canonical keys returned by normalizeWarpCategory.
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

        // getOrDefault does not store the empty maps, so viewing this menu creates no job data for
        // the player.
        Map<String, Integer> levels = jobLevels.getOrDefault(uuid, new HashMap<>());
        Map<String, Double> xpMap = jobXp.getOrDefault(uuid, new HashMap<>());

        // These names are the keys in jobLevels and jobXp, and they are part of the backpack
        // titles. Spelling, including umlauts, must match everywhere.
        String[] jobs = {"Fischer", "Jäger", "Holzfäller", "Miner"};
        Material[] icons = {
                Material.FISHING_ROD,
                Material.DIAMOND_SWORD,
                Material.OAK_LOG,
                Material.IRON_PICKAXE
        };

        // The positions match the jobs and icons arrays by index, so all three must keep the same
        // length and order.
        int[] slots = {10, 12, 14, 16};

        for (int i = 0; i < jobs.length; i++) {
            String job = jobs[i];
            int lvl = levels.getOrDefault(job, 0);
            double xp = xpMap.getOrDefault(job, 0.0);
            // The payout grows by 0.5 per level. Level 0 gives 0.5 and level 3 gives 2.0.
            double reward = 0.5 + (lvl * 0.5);

            ItemStack item = new ItemStack(icons[i]);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName("§a§lJob §8▪ §e" + job);

            String progressBar = createProgressBar(xp);

            meta.setLore(Arrays.asList(
                    "§7",
                    "§8» §fLevel: §6" + lvl,
                    "§8» §fVerdienst: §a" + MONEY_FORMAT.format(reward) + " Coins",
                    "§7",
                    "§8» §fFortschritt: " + progressBar + " §e" + (int) xp + "%",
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
        // The date shown is always the last day of the following month, not of the current one.
        YearMonth nextMonth = YearMonth.now().plusMonths(1);
        resetMeta.setLore(Arrays.asList(
                "§7",
                "§8» §fFarmwelt, Nether und End",
                "§8» §fwerden am Monatsende zurückgesetzt.",
                "§8» §fNächster Reset: §e" + nextMonth.atEndOfMonth().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " §fum §e23:59 Uhr"
        ));
        resetInfo.setItemMeta(resetMeta);
        inv.setItem(22, resetInfo);

        player.openInventory(inv);
    }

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

            // The level 25 gate is repeated in the locked lore text and in openJobBackpack, so all
            // three must change together.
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

    private void openJobBackpack(Player player, String jobName) {
        // A direct call is still refused below level 25, even if the selection menu was bypassed.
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
     * This creates and stores an empty 27-slot array on first access. The caller gets the stored
     * array itself, so saveOpenBackpack writes into the map in place.
     */
    private ItemStack[] getBackpackContents(Player player, String jobName) {
        return jobBackpacks
                .computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
                .computeIfAbsent(jobName, k -> new ItemStack[27]);
    }

    /**
     * The inventory's 27 slots are copied back and everything is saved to disk on every call.
     */
    private void saveOpenBackpack(Player player, String jobName, Inventory inv) {
        ItemStack[] contents = getBackpackContents(player, jobName);
        for (int i = 0; i < 27; i++) {
            ItemStack item = inv.getItem(i);
            // Cloning keeps the stored stack separate from the one in the open inventory. Empty
            // slots are stored as null.
            contents[i] = item == null ? null : item.clone();
        }
        saveAllData();
    }

    /**
     * This must equal the title created in openBackpackSelectionGUI.
     */
    private boolean isBackpackSelection(String title) {
        return "§8✦ §6Job-Rucksäcke §8✦".equals(title);
    }

    /**
     * Menus are created without a holder, so they are told apart only by title. These strings must
     * match the title built in openJobBackpack for each job name, byte for byte.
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

    /**
     * This must equal the title created in openTrashGUI.
     */
    private boolean isTrashMenu(String title) {
        return "§8✦ §cTrash §8✦".equals(title);
    }

    private boolean isJobBackpack(String title) {
        return getBackpackJobFromTitle(title) != null;
    }

    private String createProgressBar(double percent) {
        int totalBars = 10;
        // The value is read as a percentage and truncated to whole tenths. For example, 47.9 gives
        // 4 filled bars, 100 or more fills all 10, and anything below 10 fills none.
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

    private void openPlotsGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, "§8» §6Deine Grundstücke");

        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        glassMeta.setDisplayName(" ");
        glass.setItemMeta(glassMeta);

        for (int i = 0; i < 27; i++) {
            inv.setItem(i, glass);
        }

        // The first seven plots fill slots 10 to 16. The jump from 17 to 19 skips the right edge
        // of the middle row and the left edge of the bottom row.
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
            }
        }

        player.openInventory(inv);
    }

    /**
     * This maps user aliases to the canonical keys "shop", "weizen" and "fishing", which every
     * other category switch expects. It returns null for anything else. Locale.ROOT keeps
     * lowercasing independent of the server locale.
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
            // An unknown key is shown as it is.
            default -> category;
        };
    }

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
            // The plot key is stored on the item under "plot_warp", so the item carries the key to
            // its warp independently of its display name.
            meta.getPersistentDataContainer().set(
                    new NamespacedKey(this, "plot_warp"),
                    PersistentDataType.STRING,
                    warp.plotKey
            );
            item.setItemMeta(meta);
        }
        return item;
    }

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

        // Each category takes two rows: the header at 0, 18 or 36 and the 17 slots after it.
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

        // Warps whose plot key is no longer in plots are skipped before createWarpItem, which
        // looks up the owner through plots.get. The order follows HashMap iteration, which is
        // unspecified.
        for (PlotWarp warp : plotWarps.values()) {
            if (!plots.containsKey(warp.plotKey)) {
                continue;
            }

            List<Integer> slots = switch (warp.category) {
                case "shop" -> shopSlots;
                case "weizen" -> wheatSlots;
                case "fishing" -> fishingSlots;
                // An unknown category gets an empty slot list, so the size check below never
                // places it.
                default -> Collections.emptyList();
            };

            // The counter advances even when its category is full. Once a category's 17 slots are
            // taken, later warps of that category are not shown.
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

        // Just opening the menu stores an empty flag map for the plot.
        Map<String, Boolean> flags = plotFlags.computeIfAbsent(plotKey, k -> new HashMap<>());
        boolean mobSpawnState = flags.getOrDefault("mob_spawn", true);
        boolean mobDamageState = flags.getOrDefault("mob_damage", false);
        // The stored "entry" flag means everyone may enter. The menu inverts it into membersOnly,
        // so a missing flag counts as open to all players.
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

    private void togglePlotFlag(Player player, String plotKey, String flag) {
        Map<String, Boolean> flags = plotFlags.computeIfAbsent(plotKey, k -> new HashMap<>());
        // The fallback here must equal the defaults openFlagsGUI reads: mob_spawn, entry and fly
        // start as true and mob_damage as false. Toggling a flag that has never been set then
        // flips the state the menu showed. A new flag needs the same default in both places.
        boolean newState = !flags.getOrDefault(flag, flag.equals("mob_spawn") || flag.equals("entry") || flag.equals("fly"));
        flags.put(flag, newState);
        // Data is saved before the menu is rebuilt, so the reopened menu and the stored data show
        // the same state.
        saveAllData();

        // Only turning fly off acts on players. Anyone in the "CityBuild" world who is standing on
        // this plot is grounded at once instead of on their next move.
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
        // The menu is reopened so the toggled item shows its new status.
        openFlagsGUI(player, plotKey);
    }

    private static final DecimalFormat MONEY_FORMAT;

}
