package com.tornerio.citybuild;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    private final Map<String, UUID> plots = new HashMap<>();
    private final Map<UUID, Integer> claimCounts = new HashMap<>();
    private final Map<UUID, Double> playerCoins = new HashMap<>();
    private final Map<UUID, String> playerRanks = new HashMap<>();
    private final Map<UUID, String> selectedTitles = new HashMap<>();
    private final Map<UUID, ArmorStand[]> overheadDisplays = new HashMap<>();
    private final Map<String, Long> activeBoosters = new HashMap<>();
    private static final DecimalFormat MONEY_FORMAT;
    private void openTitleGUI(Player player) {
        // 27 slots are three rows: slot 4 is the top middle and 10 to 16 lie in the middle row.
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §6Titel §8✦");

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            fm.setDisplayName(" ");
            filler.setItemMeta(fm);
        }

        // Every slot is filled first; the title items below then overwrite their slots.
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

    private ItemStack createTitleMenuItem(Material material, String name, boolean unlocked, String id, String requirement) {
        // Locked titles show a barrier instead of their icon but still carry their id.
        ItemStack item = new ItemStack(unlocked ? material : Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        // Without meta the item is returned with no name, lore or title id.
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

        // The title id is stored on the item under this plugin's "title_id" key, so the item
        // identifies its title regardless of its name or slot.
        meta.getPersistentDataContainer().set(
                new NamespacedKey(this, "title_id"),
                PersistentDataType.STRING,
                id
        );

        item.setItemMeta(meta);
        return item;
    }

    private boolean hasJobsMeister(Player p) {
        // All four jobs must be at level 100 or higher.
        return getJobLevel(p, "Miner") >= 100
                && getJobLevel(p, "Holzfäller") >= 100
                && getJobLevel(p, "Jäger") >= 100
                && getJobLevel(p, "Fischer") >= 100;
    }

    /**
     * Strictly more than 48 hours: exactly 3,456,000 ticks does not qualify.
     */
    private boolean hasPlayedMoreThan48Hours(Player p) {
        // Statistic is counted in ticks: 20 ticks * 60 s * 60 min * 48 h
        return p.getStatistic(Statistic.PLAY_ONE_MINUTE) > 20 * 60 * 60 * 48L;
    }

    /**
     * The ids here must match those stored on the menu items and those in getTitleDisplay; unknown
     * ids are never unlocked.
     */
    private boolean isTitleUnlocked(Player p, String id) {
        return switch (id) {
            case "none" -> true;
            case "jobs_meister" -> hasJobsMeister(p);
            case "profi" -> hasPlayedMoreThan48Hours(p);
            case "prince", "princess" -> hasPremiumFeatures(p);
            default -> false;
        };
    }

    private String getTitleDisplay(UUID u) {
        // "none" and any unknown id give an empty string, which hides the overhead name.
        return switch (selectedTitles.getOrDefault(u, "none")) {
            case "jobs_meister" -> "§a§lJobs Meister";
            case "profi" -> "§5§lProfi";
            case "prince" -> "§d§lPrince";
            case "princess" -> "§d§lPrincess";
            default -> "";
        };
    }

    private void updateOverheadDisplay(Player p) {
        // Removing the old stand first keeps at most one stand per player.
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
                    // A stand is spawned even with no title; only its name is hidden.
                    s.setCustomNameVisible(!title.isEmpty());
                }
        );

        // Stored as a one-element array; updateAllOverheadDisplays reads index 0.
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

    private void updateAllOverheadDisplays() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            ArmorStand[] a = overheadDisplays.get(p.getUniqueId());

            // The stand is rebuilt when it is missing, dead or in another world than the player;
            // otherwise it is only moved and renamed.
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

    private void setupScoreboard(Player player) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }

        Scoreboard board = manager.getNewScoreboard();

        // Each player gets a separate board, so every sidebar can show that player's own name,
        // rank and coins.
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

        // A player whose board has no sidebar objective gets a fresh personal board;
        // setupScoreboard calls back into this method, and if no manager exists the objective
        // stays null and nothing is drawn.
        if (obj == null) {
            setupScoreboard(player);
            obj = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
            if (obj == null) {
                return;
            }
        }

        // Old entries are reset first, otherwise lines whose text changed, such as coins or
        // booster minutes, would stay next to the new ones.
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

        // The trailing space keeps this separator distinct from the top one, since sidebar entries
        // are keyed by their text and identical lines would merge into one.
        lines.add("§8§m-------------------- ");

        // Scores run from lines.size() down to 1 because the sidebar sorts highest first, which
        // keeps the lines in list order.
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

        // activeBoosters holds each booster's end time in milliseconds; an end time already
        // passed, or none, counts as 0 remaining.
        long remaining = Math.max(0L, activeBoosters.getOrDefault(type, 0L) - System.currentTimeMillis());
        // Round up to full minutes
        long minutes = (remaining + 59_999L) / 60_000L;

        // Example: 90,000 ms left gives (90,000 + 59,999) / 60,000 = 2, shown as "2m"; exactly
        // 60,000 ms gives "1m".
        lines.add("§f" + icon + " §7" + name + " §8» §e" + minutes + "m");
    }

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

        // The plot is free only while the claim count is 0, so a player whose count was removed
        // after selling their last plot gets the next one free again.
        boolean free = claims == 0;

        if (!free) {
            double balance = playerCoins.getOrDefault(uuid, 0.0D);

            // Each further plot costs 25,000; a balance of exactly 25,000 is enough and leaves 0.
            if (balance < 25000.0D) {
                player.sendMessage(
                        "§8┃ §6CityBuild §8» §7§cDu hast nicht genug Geld! Ein weiteres Plot kostet §6"
                                + MONEY_FORMAT.format(25000.0D)
                                + " Coins§c."
                );
                return;
            }

            playerCoins.put(uuid, balance - 25000.0D);

            player.sendMessage(
                    "§8┃ §6CityBuild §8» §7§eDas Plot hat dich §6"
                            + MONEY_FORMAT.format(25000.0D)
                            + " Coins §egekostet."
            );
        } else {
            player.sendMessage(
                    "§8┃ §6CityBuild §8» §7§aDies ist dein erstes Plot und damit §2kostenlos§a!"
            );
        }

        // Ownership and count are updated before the border refresh and the save, so the saved
        // data includes this claim.
        this.plots.put(plotKey, uuid);
        this.claimCounts.put(uuid, claims + 1);

        updatePlotBorder(player.getWorld(), plotKey, true);
        saveAllData();
    }

    private void handlePlotSetOwner(Player player, String plotKey, String[] args) {
        // Only the current owner standing on the plot may transfer it; a null key is rejected the
        // same way.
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

        // Rejected before any balance, count or ownership changes.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dein Plot nicht an dich selbst übertragen.");
            return;
        }

        UUID sellerUUID = player.getUniqueId();
        UUID buyerUUID = target.getUniqueId();

        int sellerClaims = this.claimCounts.getOrDefault(sellerUUID, 0);
        int buyerClaims = this.claimCounts.getOrDefault(buyerUUID, 0);
        int buyerMaxPlots = getMaxPlots(target);

        // The buyer's plot limit is checked before any money moves.
        if (buyerClaims >= buyerMaxPlots) {
            player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " hat bereits das maximale Plot-Limit von §e" + buyerMaxPlots + " §cerreicht.");
            return;
        }

        double buyerBalance = this.playerCoins.getOrDefault(buyerUUID, 0.0D);
        if (buyerBalance < 25000.0D) {
            target.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast nicht genug Coins. Ein Plot kostet §6" + MONEY_FORMAT.format(25000.0D) + " Coins§c.");
            player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " hat nicht genug Coins für das Plot.");
            return;
        }

        // The price is fixed at 25,000, taken from the buyer and credited in full to the seller.
        this.playerCoins.put(buyerUUID, buyerBalance - 25000.0D);

        double sellerBalance = this.playerCoins.getOrDefault(sellerUUID, 0.0D);
        this.playerCoins.put(sellerUUID, sellerBalance + 25000.0D);

        this.plots.put(plotKey, buyerUUID);

        // At one claim or fewer the seller's entry is removed rather than set to 0, which also
        // makes their next claim free.
        if (sellerClaims <= 1) {
            this.claimCounts.remove(sellerUUID);
        } else {
            this.claimCounts.put(sellerUUID, sellerClaims - 1);
        }

        this.claimCounts.put(buyerUUID, buyerClaims + 1);
        updatePlotBorder(player.getWorld(), plotKey, true);

        saveAllData();

        player.sendMessage(
                "§8┃ §6CityBuild §8» §7§aDu hast dein Plot erfolgreich an §e"
                        + target.getName()
                        + " §averkauft. Du erhältst §6"
                        + MONEY_FORMAT.format(25000.0D)
                        + " Coins§a."
        );

        target.sendMessage(
                "§8┃ §6CityBuild §8» §7§aDu bist jetzt Besitzer des Plots §e"
                        + plotKey
                        + " §a. Bezahlt wurden §6"
                        + MONEY_FORMAT.format(25000.0D)
                        + " Coins§a."
        );
    }

    private void clearPlot(World world, String plotKey) {
        if (world == null || plotKey == null) {
            return;
        }

        // The key must be exactly "x,z" with two integers; anything else makes this method return
        // without changing the world.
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

        // Example: key "2,-1" gives startX 70 and startZ -35, so x 70..99 and z -35..-6 are reset
        // while the remaining five blocks of each cell are left alone.
        for (int x = startX; x < startX + 30; x++) {
            for (int z = startZ; z < startZ + 30; z++) {
                // Only blocks from y 65 up to the world's build limit are cleared and y 64 is
                // reset to grass, so everything below 64 stays as it is.
                for (int y = 65; y < maxY; y++) {
                    world.getBlockAt(x, y, z).setType(Material.AIR, false);
                }
                world.getBlockAt(x, 64, z).setType(Material.GRASS_BLOCK, false);
            }
        }

        // Iterates over a copy so removing entities inside the loop cannot disturb the list being
        // walked.
        for (Entity entity : new ArrayList<>(world.getEntities())) {
            // Players inside the plot are kept; every other entity is removed.
            if (entity instanceof Player) {
                continue;
            }

            Location location = entity.getLocation();
            // Uses the same half-open 30 by 30 range as the block loop and ignores height, so
            // entities at any Y in those columns are removed.
            if (location.getBlockX() >= startX
                    && location.getBlockX() < startX + 30
                    && location.getBlockZ() >= startZ
                    && location.getBlockZ() < startZ + 30) {
                entity.remove();
            }
        }
    }

    private void openColorCodesBook(Player player) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta == null) {
            return;
        }

        meta.setTitle("Farbcodes");
        meta.setAuthor("CityBuild");
        // Each string argument becomes one page; each line shows the & code followed by the same
        // code applied with §.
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
                        + "§bHallo §blWelt§r"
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
        // Each string argument becomes one page of the help book.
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
}
