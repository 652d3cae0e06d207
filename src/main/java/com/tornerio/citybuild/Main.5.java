package com.tornerio.citybuild;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Plugin entry point. All state lives in these in-memory maps and is written out by saveAllData
 * after changes.
 */
public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    private static final DecimalFormat MONEY_FORMAT;

    private final Map<String, UUID> plots = new HashMap<>();
    private final Map<UUID, Integer> claimCounts = new HashMap<>();
    private final Map<String, Map<String, Boolean>> plotFlags = new HashMap<>();
    private final Map<String, Set<UUID>> addedPlayers = new HashMap<>();
    private final Map<String, Map<UUID, Long>> trustedPlayers = new HashMap<>();
    private final Map<String, PlotWarp> plotWarps = new HashMap<>();
    /**
     * Each entry joins two plot keys with "|", as "keyA|keyB".
     */
    private final Set<String> mergedPlotConnections = new HashSet<>();

    private final Map<UUID, Double> playerCoins = new HashMap<>();
    private final Map<UUID, String> playerRanks = new HashMap<>();
    private final Map<UUID, String> selectedTitles = new HashMap<>();
    /**
     * Insertion order is kept, so listings iterate oldest first.
     */
    private final Map<UUID, AuctionItem> auctionHouse = new LinkedHashMap<>();
    private final Map<UUID, Boolean> tpaEnabled = new HashMap<>();
    private final Map<UUID, Boolean> msgEnabled = new HashMap<>();

    /**
     * Keyed by the player who must answer, with the value being that player's single open request.
     */
    private final Map<UUID, TeleportRequest> pendingTeleportRequests = new HashMap<>();
    private final Map<UUID, UUID> lastMessagedPlayer = new HashMap<>();
    /**
     * Each cooldown map holds the epoch millis of the player's last successful use.
     */
    private final Map<UUID, Long> repairCooldowns = new HashMap<>();
    private final Map<UUID, Long> anvilCooldowns = new HashMap<>();
    private final Map<UUID, Long> signCooldowns = new HashMap<>();
    private final Map<UUID, Long> feedCooldowns = new HashMap<>();

    private final Map<UUID, BanEntry> activeBans = new HashMap<>();
    private final Map<UUID, MuteEntry> activeMutes = new HashMap<>();
    /**
     * Maps a staff member to the player their open ban GUI is for.
     */
    private final Map<UUID, UUID> pendingBanTargets = new HashMap<>();

    private boolean chatOpen = true;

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
            // Each listing gets a random id, which is its key in the auction house.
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

    private static class TeleportRequest {
        private final UUID requester;
        private final boolean teleportHere;
        private final long createdAt;

        private TeleportRequest(UUID requester, boolean teleportHere) {
            this.requester = requester;
            this.teleportHere = teleportHere;
            // The creation time is fixed when the request is built.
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
            // expiresAt is an absolute time in epoch millis, and durationText is only for display.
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
            // expiresAt is an absolute time in epoch millis, and durationText is only for display.
            this.expiresAt = expiresAt;
            this.durationText = durationText;
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Every command here needs a player, so console and command blocks only get a reply.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Nur für Spieler!");
            return true;
        }
        // Dispatch goes by the registered command name, not by the label the player typed. Both
        // spellings of a command (for example "ec" and "enderchest") must be listed wherever it is
        // handled.
        String cmd = command.getName().toLowerCase();

        if (cmd.equals("sign")) {
            if (!hasPremiumFeatures(player)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§c§lSIGNIEREN §8» §7Dieser Befehl ist ab dem Rang §6Premium §7verfügbar.");
                return true;
            }
            // The cooldown is 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes. It is stamped
            // only after the item has been signed, so rejected attempts do not start it.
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
            // The lore is copied into a new list so it can be appended to. Existing lore lines are
            // kept above the signature.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§8✦ §7Signiert");
            lore.add("§7Signiert von§8: §d" + player.getName());
            // The date uses day.month.year with two-digit day and month.
            lore.add("§7Datum§8: §f" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
            meta.setLore(lore);
            item.setItemMeta(meta);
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
            // 20 is the full food bar. Saturation is set to the same 20.
            player.setFoodLevel(20);
            player.setSaturation(20.0f);
            feedCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDein Essensbalken wurde vollständig aufgefüllt. §7Cooldown: §e20 Minuten§7.");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.8f, 1.1f);
            return true;
        }

        if (cmd.equals("chat")) {
            if (!isTeamRank(getPlayerRank(player.getUniqueId()))) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung. §7Ab §eSupporter §7verfügbar.");
                return true;
            }
            if (args.length == 1 && (args[0].equalsIgnoreCase("open") || args[0].equalsIgnoreCase("close"))) {
                // Only the words "open" and "close" reach this line, so the flag is true exactly
                // for "open". It is saved right away and announced to everyone online.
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
            if (args.length != 2 || !(args[1].equalsIgnoreCase("5h") || args[1].equalsIgnoreCase("5stunden") || args[1].equalsIgnoreCase("1w") || args[1].equalsIgnoreCase("woche") || args[1].equalsIgnoreCase("7d"))) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/mute <Spieler> <5h|1w>");
                player.sendMessage("§8» §75h = §e5 Stunden §8┃ §71w = §e1 Woche");
                return true;
            }
            // getOfflinePlayer by name always yields a player object, so the self-check compares
            // UUIDs. The name falls back to the typed argument when the server has none stored.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst dich nicht selbst muten.");
                return true;
            }
            // "5h" and "5stunden" mean 5 h = 18,000,000 ms. Every other accepted token means 7
            // days = 604,800,000 ms.
            long duration = (args[1].equalsIgnoreCase("5h") || args[1].equalsIgnoreCase("5stunden")) ? 5L * 60L * 60L * 1000L : 7L * 24L * 60L * 60L * 1000L;
            // The display text is chosen by comparing against the 5-hour value, so it must stay in
            // step with the duration choice above.
            String durationText = duration == 5L * 60L * 60L * 1000L ? "für 5 Stunden" : "für eine Woche";
            String targetName = target.getName() != null ? target.getName() : args[0];
            MuteEntry mute = new MuteEntry(target.getUniqueId(), targetName, player.getUniqueId(), player.getName(), System.currentTimeMillis() + duration, durationText);
            // put replaces any existing mute, so muting again restarts the timer from now with the
            // new length.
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
            // Unmute needs Moderator or Admin, while mute only needs a team rank. A Supporter can
            // mute but cannot unmute.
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
            // This remembers which player this staff member is banning, so the ban GUI can resolve
            // the target later. Running /ban again overwrites the pending target.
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

        // This block is only a rank gate and does not return on success, so the command falls
        // through to its own branch further down. A new Premium command therefore needs its name
        // both in this list and in a later branch.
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
                // A comma is taken as the decimal separator, so "12,5" becomes 12.5. A thousands
                // separator such as "1.000,50" becomes "1.000.50", fails to parse, and gets the
                // invalid-amount message.
                amount = Double.parseDouble(args[1].replace(",", "."));
            } catch (NumberFormatException e) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cBitte gib einen gültigen Betrag an.");
                return true;
            }
            // Double.parseDouble accepts "NaN" and "Infinity", so those values are rejected here
            // along with zero and negative amounts.
            if (!Double.isFinite(amount) || amount <= 0.0) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Betrag muss größer als 0 sein.");
                return true;
            }
            // The amount is rounded to two decimals before the balance check and the transfer, so
            // 3.14159 is moved as 3.14.
            amount = Math.round(amount * 100.0) / 100.0;
            double balance = playerCoins.getOrDefault(player.getUniqueId(), 0.0);
            if (balance < amount) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu hast nicht genug Coins.");
                return true;
            }
            // The sender is debited before the receiver is credited. Both changes stay in memory
            // until saveAllData below.
            playerCoins.put(player.getUniqueId(), balance - amount);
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
            // The damage change is made on the meta copy and only reaches the item once
            // setItemMeta writes it back.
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
            // Unlike /sign, /feed and /repair, the anvil cooldown is stamped before the anvil
            // opens, so it runs even if the player closes it without using it.
            anvilCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            // force = true opens an anvil view without a real anvil block at the location.
            player.openAnvil(player.getLocation(), true);
            player.sendMessage("§8┃ §6CityBuild §8» §7§aAmboss geöffnet. §7Cooldown: §e20 Minuten§7.");
            return true;
        }

        if (cmd.equals("wb") || cmd.equals("werkbank")) {
            player.openWorkbench(player.getLocation(), true);
            return true;
        }

        if (cmd.equals("glow")) {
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
            // Players with no stored setting accept teleport requests, because the default is
            // true.
            if (!tpaEnabled.getOrDefault(target.getUniqueId(), true)) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " §7hat Teleportanfragen deaktiviert.");
                return true;
            }
            boolean teleportHere = cmd.equals("tpahere");
            // Requests are keyed by the target, so each target has at most one open request. A
            // newer /tpa or /tpahere to the same target replaces the older one, whoever sent it.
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
            // The request is removed before anything else is checked. It is used up even when the
            // requester has gone offline or the target denies it.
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
            // With teleportHere the accepting player is the one moved, to the requester. Otherwise
            // the requester is moved to the accepting player.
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
            // With a default of true, the first toggle of a player who never used it disables
            // requests.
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
            // The mute check comes before the closed-chat check, so a muted player always sees the
            // mute message.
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
            // /r sends every argument as the message, while /msg uses the first argument as the
            // target name.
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
            // Players with no stored setting accept private messages, because the default is true.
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
            // The partner is stored in both directions so either side can answer with /r.
            lastMessagedPlayer.put(player.getUniqueId(), target.getUniqueId());
            lastMessagedPlayer.put(target.getUniqueId(), player.getUniqueId());
            return true;
        }

        if (cmd.equals("pwelt")) {
            if (!player.hasPermission("citybuild.admin")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDazu hast du keine Berechtigung.");
                return true;
            }
            if (args.length < 2 || !args[0].equalsIgnoreCase("create") || !args[1].equalsIgnoreCase("CityBuild")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Verwendung: §e/pwelt create CityBuild");
                return true;
            }
            // getWorld only finds loaded worlds. If the world is already loaded, the player is
            // sent to its spawn and nothing is created.
            if (Bukkit.getWorld("CityBuild") != null) {
                player.teleport(Bukkit.getWorld("CityBuild").getSpawnLocation());
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDie gespeicherte CityBuild-Welt ist bereits geladen.");
                return true;
            }
            player.sendMessage("§8┃ §6CityBuild §8» §7§eErstelle CityBuild-Welt... Bitte warten.");
            WorldCreator creator = new WorldCreator("CityBuild");
            // The generator comes from this plugin's getDefaultWorldGenerator for the "CityBuild"
            // name.
            creator.generator(getDefaultWorldGenerator("CityBuild", null));
            World world = creator.createWorld();
            if (world != null) {
                world.setSpawnLocation(0, 65, 0);
                // The player is sent to x/z 0.5, the centre of the spawn block set just above.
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
            // Flying is only allowed in the world named exactly "CityBuild", whatever the rank.
            if (!player.getWorld().getName().equals("CityBuild")) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cDu kannst hier nicht fliegen.");
                return true;
            }
            if (!isFlyAllowedOnPlot(player)) {
                player.sendMessage("§8┃ §6Plot §8» §c§lFLIEGEN VERBOTEN §8┃ §7Auf diesem Plot ist Fliegen nicht erlaubt.");
                return true;
            }
            // Only permission to fly is toggled. Whether the player is flying right now is not
            // changed here.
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
                // Only the player's own live listings count toward the rank limit.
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
                // The minimum listing price is 100 coins. Comma decimals are accepted as in /pay.
                if (price < 100.0) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Mindestpreis für eine Auktion beträgt §6100,00 Coins§c!");
                    return true;
                }
                // The listing keeps a clone and the hand slot is then set to AIR, so the item
                // leaves the inventory. Reversing these two steps would list an empty stack.
                ItemStack listingItem = handItem.clone();
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
                AuctionItem auction = new AuctionItem(player.getUniqueId(), player.getName(), listingItem, price);
                // The auction house map keeps insertion order, so listings are iterated in the
                // order they were created.
                auctionHouse.put(auction.getAuctionId(), auction);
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
            // Bukkit.getPlayer(String) matches online players by name prefix, unlike
            // getPlayerExact in /pay and /tpa. A short name can therefore hit a different player.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                player.sendMessage("§8┃ §6CityBuild §8» §7§cSpieler wurde nicht gefunden.");
                return true;
            }
            String rankName = args[1].toLowerCase();
            // Any unknown rank name becomes "Spieler", so a typo demotes the target rather than
            // being rejected.
            String formattedRank = switch (rankName) {
                case "admin" -> "Admin";
                case "moderator" -> "Moderator";
                case "supporter" -> "Supporter";
                case "premium" -> "Premium";
                default -> "Spieler";
            };
            playerRanks.put(target.getUniqueId(), formattedRank);
            // Once a player falls below Premium, a selected title they have not unlocked is reset
            // to "none".
            if (!hasPremiumFeatures(target) && !isTitleUnlocked(target, selectedTitles.getOrDefault(target.getUniqueId(), "none"))) {
                selectedTitles.put(target.getUniqueId(), "none");
            }
            updatePlayerTabAndName(target);
            updateOverheadDisplay(target);
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast den Rang von §e" + target.getName() + " §auf §6" + formattedRank + " §agesetzt.");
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
            // Reads the rank map directly, defaulting to "Spieler" for players with no stored
            // rank.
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

            // Resolved once from the player's position. It is null when the player is on the road,
            // and each subcommand decides whether that matters.
            String plotKey = getPlotKeyAt(player.getLocation());

            if (sub.equals("h") || sub.equals("home")) {
                openPlotsGUI(player);
                return true;
            }

            if (sub.equals("flags")) {
                // Only the plot owner passes. Added and trusted players are refused by this check.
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
                String category = normalizeWarpCategory(args[1]);
                if (category == null) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cUngültige Kategorie. §7Nutze: §eSpielershop§7, §eWeizenfarm §7oder §eFishing§7.");
                    return true;
                }
                String warpName = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
                // The name is checked after joining and trimming: 1 to 32 characters.
                if (warpName.isEmpty() || warpName.length() > 32) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Warpname muss zwischen 1 und 32 Zeichen lang sein.");
                    return true;
                }
                // Each plot has at most one warp, so setting again replaces it. The location is
                // cloned so the stored warp does not follow the player.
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
                // own.
                handleClaim(player, freePlot);

                // Plot keys are "gridX,gridZ"; each grid cell is 35 blocks, the plot centre is offset by 15
                String[] parts = freePlot.split(",");
                // Worked example: key "2,-1" gives x = 2*35+15 = 85 and z = -1*35+15 = -20. The
                // player lands at y 65 there.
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
                // The blocks are cleared while the plot key is still known, and only then are the
                // ownership, flag, member, trust and warp records removed.
                clearPlot(player.getWorld(), plotKey);
                plots.remove(plotKey);
                plotFlags.remove(plotKey);
                addedPlayers.remove(plotKey);
                trustedPlayers.remove(plotKey);
                plotWarps.remove(plotKey);
                // Merge connections are stored as "keyA|keyB". Every connection that names this
                // plot on either side is dropped. The split limit of 2 keeps a second "|" inside
                // the right-hand part.
                mergedPlotConnections.removeIf(connection -> {
                    String[] pair = connection.split("\\|", 2);
                    return pair.length == 2 && (pair[0].equals(plotKey) || pair[1].equals(plotKey));
                });

                // A count of one or less removes the entry instead of storing zero. An absent
                // entry means the player owns no plots, which the message below ties to the next
                // plot being free.
                int oldClaimCount = claimCounts.getOrDefault(player.getUniqueId(), 0);
                if (oldClaimCount <= 1) {
                    claimCounts.remove(player.getUniqueId());
                } else {
                    claimCounts.put(player.getUniqueId(), oldClaimCount - 1);
                }
                player.sendMessage("§8┃ §6CityBuild §8» §7§aDein Plot wurde vollständig geleert und erfolgreich gelöscht.");
                player.sendMessage("§8┃ §6CityBuild §8» §7§7Wenn dies dein einziges Plot war, ist dein nächstes Plot wieder §akostenlos§7.");
                // The border is redrawn as unclaimed only after all records for the plot have been
                // removed.
                updatePlotBorder(player.getWorld(), plotKey, false);
                saveAllData();
                return true;
            }

            if (sub.equals("setowner")) {
                handlePlotSetOwner(player, plotKey, args);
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
                // This is a prefix match on online players, as in /setrang, so only players who
                // are online can be added or trusted.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    player.sendMessage("§8┃ §6CityBuild §8» §7§cDer Spieler wurde nicht gefunden oder ist nicht online.");
                    return true;
                }
                UUID targetUUID = target.getUniqueId();

                if (sub.equals("add")) {
                    // The members are a set, so adding a player twice has no further effect.
                    addedPlayers.computeIfAbsent(plotKey, k -> new HashSet<>()).add(targetUUID);
                    saveAllData();
                    player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §azu deinem Plot hinzugefügt.");
                    target.sendMessage("§8┃ §6CityBuild §8» §7§a" + player.getName() + " §ahat dich als Plotmitglied hinzugefügt.");
                    return true;
                }

                if (sub.equals("trust")) {
                    // Trust expires 4 h = 14,400,000 ms from now. Trusting again resets the
                    // expiry.
                    long expiresAt = System.currentTimeMillis() + (4L * 60L * 60L * 1000L);
                    trustedPlayers.computeIfAbsent(plotKey, k -> new HashMap<>()).put(targetUUID, expiresAt);
                    saveAllData();
                    player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §af\u00fcr §e4 Stunden §aauf deinem Plot vertraut.");
                    target.sendMessage("§8┃ §6CityBuild §8» §7§a" + player.getName() + " §ahat dir f\u00fcr §e4 Stunden §aBaurechte auf seinem Plot gegeben.");
                    return true;
                }

                if (sub.equals("unadd")) {
                    Set<UUID> members = addedPlayers.get(plotKey);
                    if (members != null && members.remove(targetUUID)) {
                        // An emptied member set is removed so the plot has no empty entry.
                        if (members.isEmpty()) addedPlayers.remove(plotKey);
                        saveAllData();
                        player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast §e" + target.getName() + " §avom Plot entfernt.");
                        target.sendMessage("§8┃ §6CityBuild §8» §7§c" + player.getName() + " §7hat dir die Plotmitgliedschaft entzogen.");
                        return true;
                    }
                    player.sendMessage("§8┃ §6CityBuild §8» §7§c" + target.getName() + " §7ist kein Mitglied dieses Plots.");
                    return true;
                }

                // Only "untrust" reaches this point.
                Map<UUID, Long> trusted = trustedPlayers.get(plotKey);
                if (trusted != null && trusted.remove(targetUUID) != null) {
                    // An emptied trust map is removed so the plot has no empty entry.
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
        // Returning false makes Bukkit show the command's usage text. This happens for names not
        // handled above, and for /p with an unknown subcommand.
        return false;
    }

}
