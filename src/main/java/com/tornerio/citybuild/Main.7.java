package com.tornerio.citybuild;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * All plot, economy, rank and auction state lives in these in-memory maps, keyed by player UUID or
 * by plot key.
 */
public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    private final Map<String, UUID> plots = new HashMap<>(); // "gridX,gridZ" -> Owner UUID
    /**
     * Keyed by the same "gridX,gridZ" plot key as plots. A warp is treated as unavailable once
     * that plot key is missing from plots.
     */
    private final Map<String, PlotWarp> plotWarps = new HashMap<>();

    /**
     * A missing entry counts as a balance of 0 wherever coins are read.
     */
    private final Map<UUID, Double> playerCoins = new HashMap<>();
    private final Map<UUID, String> playerRanks = new HashMap<>();
    private final Map<UUID, Long> premiumExpirations = new HashMap<>();
    private final Map<UUID, Boolean> hasUsedTestRank = new HashMap<>();
    private final Map<UUID, String> selectedTitles = new HashMap<>();

    // Auktionshaus
    private final Map<UUID, AuctionItem> auctionHouse = new LinkedHashMap<>();

    /**
     * Holds the ban target between opening the ban menu and clicking an option. It is cleared on
     * every click in that menu.
     */
    private final Map<UUID, UUID> pendingBanTargets = new HashMap<>();
    private final Set<UUID> activeCrateAnimations = new HashSet<>();
    private final Map<String, Long> activeBoosters = new HashMap<>();
    private NamespacedKey boosterTypeData;
    private static final DecimalFormat MONEY_FORMAT;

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
            this.auctionId = UUID.randomUUID();
            this.sellerUUID = sellerUUID;
            this.sellerName = sellerName;
            this.item = item;
            this.price = price;
        }

        public UUID getAuctionId() {
            return auctionId;
        }

        public UUID getSellerUUID() {
            return sellerUUID;
        }

        public String getSellerName() {
            return sellerName;
        }

        public ItemStack getItem() {
            return item;
        }

        public double getPrice() {
            return price;
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player p = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        if (title.equals("§8✦ §cBan-Menü §8✦")) {
            event.setCancelled(true);
            UUID targetUUID = pendingBanTargets.get(p.getUniqueId());
            // Without a pending target no option can be applied, so the menu is simply closed.
            if (targetUUID == null) {
                p.closeInventory();
                return;
            }

            int slot = event.getSlot();
            if (slot == 22) {
                pendingBanTargets.remove(p.getUniqueId());
                p.closeInventory();
                return;
            }

            if (slot == 11) {
                executeBan(p, targetUUID, "Permanent", 0); 
            } else if (slot == 13) {
                // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The long literal keeps the
                // multiplication in 64 bits, which matters for the year value of 31,536,000,000 ms
                // because it exceeds the int range.
                executeBan(p, targetUUID, "für eine Woche", 7L * 24 * 60 * 60 * 1000L); 
            } else if (slot == 15) {
                executeBan(p, targetUUID, "für ein Jahr", 365L * 24 * 60 * 60 * 1000L); 
            }

            // Any slot other than 11, 13, 15 or 22 also ends up here, so a stray click drops the
            // pending target without banning anyone.
            pendingBanTargets.remove(p.getUniqueId());
            return;
        }
        
        // --- Rucksack Auswahl ---
        if (isBackpackSelection(title)) {
            event.setCancelled(true);
            // Slots other than 10, 12, 14 and 16 leave job as null and nothing opens.
            String job = switch (event.getSlot()) {
                case 10 -> "Fischer";
                case 12 -> "Jäger";
                case 14 -> "Holzfäller";
                case 16 -> "Miner";
                default -> null;
            };
            if (job != null) openJobBackpack(p, job);
            return;
        }

        // These returns come before any cancel, so clicks in these inventories keep their normal
        // item movement.
        if (isJobBackpack(title)) return; // Job-Rucksäcke sind frei für Items
        if (isTrashMenu(title)) return; // Papierkorb ist frei für Items

        if (isBoosterMenu(title)) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;
            String type = getBoosterTypeFromSlot(event.getSlot());
            if (type == null) return;
            activateBooster(p, type);
            return;
        }

        if (isCrateMenu(title)) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;
            String type = switch (event.getSlot()) {
                case 11 -> "beginner";
                case 13 -> "ultra";
                case 15 -> "mystical";
                default -> null;
            };
            if (type == null) return;
            // The key is consumed before the animation guard below runs.
            if (!consumeActivatedCrateKey(p, type)) {
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast keinen aktivierten " + getCrateDisplayName(type) + "§c.");
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.7f);
                return;
            }
            // Set.add returns false when this player already has an animation running, so a second
            // animation is never started alongside the first.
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
            if (clicked == null || clicked.getType() == Material.AIR) return;

            if (clicked.getType() == Material.GRASS_BLOCK) { // Farmwelt
                World fw = Bukkit.getWorld("Farmwelt");
                // If the world is not loaded, the click does nothing and the menu stays open.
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
            int slot = event.getSlot();
            UUID uuid = p.getUniqueId();

            if (slot == 11) { // Test-Premiumrang 30 Tage kostenlos
                if (hasUsedTestRank.getOrDefault(uuid, false)) {
                    p.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast den Test-Rang bereits einmalig genutzt!");
                    return;
                }
                
                // The one-time flag is set before the rank is granted, so the free test rank can
                // be claimed only once per UUID.
                hasUsedTestRank.put(uuid, true);
                playerRanks.put(uuid, "Premium");
                // 30 days = 2,592,000,000 ms. The first factor is long so the product does not
                // overflow int.
                long expireTime = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000); // 30 Tage
                premiumExpirations.put(uuid, expireTime);
                
                updatePlayerTabAndName(p);
                updateOverheadDisplay(p);
                p.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast erfolgreich den kostenlosen 30-Tage Test-Premiumrang aktiviert!");
                p.closeInventory();
            } else if (slot == 13) { // Premium 30 Tage für 200k Coins
                double cost = 200000.0;
                double balance = playerCoins.getOrDefault(uuid, 0.0);
                
                // The check uses strict less-than, so an exact balance is enough. With 200,000
                // coins the player is left with 0.
                if (balance < cost) {
                    p.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du nicht genug Coins! (Benötigt: §6200.000,00 Coins§c)");
                    return;
                }
                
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
            
            int slot = event.getSlot();
            // Slots from 45 upward belong to the page buttons and never index a listing.
            if (slot >= 45) return; // Seiten-Buttons also Vorher/Nachher ignorieren
            
            // The clicked slot is used directly as an index into the listings in LinkedHashMap
            // insertion order, so the list is rebuilt on every click to match the current
            // listings.
            List<AuctionItem> auctions = new ArrayList<>(auctionHouse.values());
            if (slot < auctions.size()) {
                AuctionItem auc = auctions.get(slot);
                
                // Wenn es das eigene Item ist -> Abhängen (Entfernen)
                if (auc.getSellerUUID().equals(p.getUniqueId())) {
                    // Sellers can only withdraw their own listing with a right click and can never
                    // buy it. Other players can only buy with a left click.
                    if (event.isRightClick()) { // Rechtsklick zum Herausnehmen
                        auctionHouse.remove(auc.getAuctionId());
                        p.getInventory().addItem(auc.getItem());
                        p.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast dein Item aus der Auktion zurückgenommen.");
                        openAuctionHouseGUI(p, 0);
                    } else {
                        p.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dein eigenes Item nicht kaufen! Nutze einen Rechtsklick zum Herausnehmen.");
                    }
                } else {
                    // Kauf-Logik bei Linksklick
                    if (event.isLeftClick()) {
                        double buyerBalance = playerCoins.getOrDefault(p.getUniqueId(), 0.0);
                        if (buyerBalance < auc.getPrice()) {
                            p.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du nicht genug Coins!");
                            return;
                        }
                        
                        // Kaufvorgang abwickeln
                        playerCoins.put(p.getUniqueId(), buyerBalance - auc.getPrice());
                        
                        // Geld dem Verkäufer gutschreiben
                        double sellerBalance = playerCoins.getOrDefault(auc.getSellerUUID(), 0.0);
                        // The seller is credited in the map even while offline. The message
                        // further down is sent only when the seller is online.
                        playerCoins.put(auc.getSellerUUID(), sellerBalance + auc.getPrice());
                        
                        // Item den Auktionen entfernen und dem Käufer geben
                        auctionHouse.remove(auc.getAuctionId());
                        p.getInventory().addItem(auc.getItem());
                        
                        p.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast das Item für §e" + MONEY_FORMAT.format(auc.getPrice()) + " Coins §agekauft!");
                        
                        // Verkäufer benachrichtigen falls online
                        Player seller = Bukkit.getPlayer(auc.getSellerUUID());
                        if (seller != null && seller.isOnline()) {
                            seller.sendMessage("§8┃ §6CityBuild §8» §7§aDein Item wurde von §e" + p.getName() + " §afür §6" + MONEY_FORMAT.format(auc.getPrice()) + " Coins §agekauft!");
                        }
                        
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
            String id = meta.getPersistentDataContainer().get(new NamespacedKey(this, "title_id"), PersistentDataType.STRING);
            if (id == null) return;
            if (!isTitleUnlocked(p, id)) {
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDieser Titel ist für dich noch gesperrt.");
                return;
            }
            selectedTitles.put(p.getUniqueId(), id);
            // The choice is saved right away instead of waiting for a later save.
            saveAllData();
            updateOverheadDisplay(p);
            p.closeInventory();
            // The id "none" stands for removing the title, so a different message is shown instead
            // of the title text.
            p.sendMessage("§8┃ §6CityBuild §8» §7" + ("none".equals(id) ? "§7Dein Titel wurde entfernt." : "§aDu hast den Titel " + getTitleDisplay(p.getUniqueId()) + " §aausgewählt."));
            return;
        }

        if (title.equals("§8» §6Plot Einstellungen")) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;
            String plotKey = getPlotKeyAt(p.getLocation());
            // Ownership is checked again at click time because the player may have walked off the
            // plot or lost it since the menu was opened.
            if (plotKey == null || !plots.containsKey(plotKey) || !plots.get(plotKey).equals(p.getUniqueId())) {
                p.closeInventory();
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDu bist nicht mehr auf deinem eigenen Plot.");
                return;
            }
            switch (event.getSlot()) {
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

            PlotWarp warp = plotWarps.get(warpPlotKey);
            // A warp is offered only while its plot is still claimed, so a leftover warp entry for
            // an unclaimed plot is refused here.
            if (warp == null || !plots.containsKey(warpPlotKey)) {
                p.sendMessage("§8┃ §6CityBuild §8» §7§cDieser Warp ist nicht mehr verfügbar.");
                openPlotWarpsGUI(p);
                return;
            }
            // The stored warp location is copied, so the object kept in plotWarps is never the one
            // handed to teleport.
            Location destination = warp.location.clone();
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
                    // The name must reduce to "gridX,gridZ" once the prefix and colour codes are
                    // stripped; anything else makes parseInt or the index into parts throw. Each
                    // grid step is 35 blocks, offset by 15, so "3,-2" gives x = 3 * 35 + 15 = 120
                    // and z = -2 * 35 + 15 = -55, at a fixed height of 65.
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
        Inventory inv = Bukkit.createInventory(null, 27, "§8✦ §6Booster §8✦");
        fillCrateBackground(inv);
        inv.setItem(10, createBoosterItem(Material.ELYTRA, "fly", "§b§lFly Booster", "§7Alle Spieler können in der CityBuild-Plotwelt fliegen."));
        inv.setItem(12, createBoosterItem(Material.DIAMOND_PICKAXE, "mining", "§e§lMining Booster", "§7Miner erhalten Eile I und +30 Coins pro Miner-Aktion."));
        inv.setItem(14, createBoosterItem(Material.DIAMOND_AXE, "woodcutter", "§2§lHolzfäller Booster", "§7Holzfäller erhalten Eile I und +30 Coins pro Holz-Aktion."));
        inv.setItem(16, createBoosterItem(Material.FISHING_ROD, "fishing", "§9§lFischer Booster", "§7Fischer erhalten zusätzlich Glück I und +30 Coins pro Angel-Aktion."));
        p.openInventory(inv);
    }

    /**
     * The lore shows the remaining time while the booster is still running, and otherwise a prompt
     * to activate it. The type is also stored in the item's data container under boosterTypeData.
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
        // The current time is read twice, so the check and the displayed remaining time can differ
        // by a few milliseconds.
        lore.add(expire != null && expire > System.currentTimeMillis()
                ? "§aAktiv für: §e" + formatCooldown(expire - System.currentTimeMillis())
                : "§eKlicke zum Aktivieren");
        meta.getPersistentDataContainer().set(boosterTypeData, PersistentDataType.STRING, type);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * These slots must match the ones filled in openBoosterGUI (10, 12, 14, 16). The click handler
     * resolves the type from the slot, not from the tag stored on the item.
     */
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
     * Expiry is checked lazily. An entry whose time has passed is removed here, and a time equal
     * to now already counts as expired.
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

}
