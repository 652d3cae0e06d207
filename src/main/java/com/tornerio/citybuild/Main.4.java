package com.tornerio.citybuild;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class Main extends JavaPlugin implements Listener, CommandExecutor {

    private final Map<String, UUID> plots = new HashMap<>();
    private final Map<String, Map<String, Boolean>> plotFlags = new HashMap<>();

    private final Map<String, Map<UUID, Long>> trustedPlayers = new HashMap<>();

    private final Map<UUID, Double> playerCoins = new HashMap<>();
    private final Map<UUID, String> playerRanks = new HashMap<>();
    private final Map<UUID, String> selectedTitles = new HashMap<>();

    private final Map<UUID, Boolean> tpaEnabled = new HashMap<>();
    private final Map<UUID, Boolean> msgEnabled = new HashMap<>();
    private final Map<UUID, BanEntry> activeBans = new HashMap<>();

    private boolean chatOpen = true;

    private final Map<UUID, Long> flyPassExpirations = new HashMap<>();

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

    /**
     * Only the world named "CityBuild" uses the custom generator. Returning null leaves other
     * worlds on the server default.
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

        // The same expiry check as at login runs again here. A ban that is still active kicks the
        // player before any defaults or displays are set up for them.
        BanEntry ban = activeBans.get(pUuid);
        if (ban != null) {
            if (ban.expiresAt != 0 && ban.expiresAt <= System.currentTimeMillis()) {
                activeBans.remove(pUuid);
                saveAllData();
            } else {
                event.setJoinMessage(null);
                p.kickPlayer(buildBanMessage(ban));
                return;
            }
        }

        // The 200-coin starting balance is granted only when the player has no coin entry at all.
        // A stored balance of 0 does not trigger it again.
        if (!playerCoins.containsKey(pUuid)) {
            playerCoins.put(pUuid, 200.0);
            p.sendMessage(ChatColor.DARK_GRAY + "┃ " + ChatColor.GOLD + "CityBuild " + ChatColor.DARK_GRAY + "» " + ChatColor.GRAY + "" + ChatColor.GREEN + "Willkommen! Du hast einmalig Startguthaben in Höhe von " + ChatColor.YELLOW + "200,00 Coins " + ChatColor.GREEN + "erhalten.");
        }

        // putIfAbsent fills in defaults for new players without overwriting stored ranks or
        // settings.
        playerRanks.putIfAbsent(pUuid, "Spieler");
        selectedTitles.putIfAbsent(pUuid, "none");
        tpaEnabled.putIfAbsent(pUuid, true);
        msgEnabled.putIfAbsent(pUuid, true);

        updatePlayerTabAndName(p);
        setupScoreboard(p);
        updateGlowTeam(p);
        updateOverheadDisplay(p);

        // Glow teams of players who are already glowing are rebuilt, so that they include the
        // player who just joined.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isGlowing()) updateGlowTeam(online);
        }
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        UUID pUuid = event.getPlayer().getUniqueId();
        BanEntry ban = activeBans.get(pUuid);
        if (ban == null) return;

        // An expiresAt of 0 marks a permanent ban. Any other value is an epoch-millisecond
        // deadline, and a ban is lifted once that deadline has passed. Expired entries are removed
        // and saved here so the player can get in.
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

        // Quitting drops every trust list for plots the leaving player owns, matched through the
        // plots map. Data is saved on every quit, whether or not anything was removed.
        boolean trustChanged = false;
        Iterator<Map.Entry<String, Map<UUID, Long>>> iterator = trustedPlayers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<UUID, Long>> entry = iterator.next();
            UUID ownerUUID = plots.get(entry.getKey());
            if (leavingPlayer.equals(ownerUUID)) {
                iterator.remove();
                trustChanged = true;
            }
        }

        if (trustChanged) {
            saveAllData();
        } else {
            saveAllData();
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();

        // Mute is checked before the closed-chat state, so a muted player always sees the mute
        // message.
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

        // (?s) lets the match span newlines, and the class covers both cases. A code like &A is
        // therefore detected as well as &a. The strip below uses (?i) for the same reason.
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

        // The format placeholder %1$s takes the display name and %2$s takes the message, which may
        // already be colour-translated or stripped above.
        event.setFormat(prefix + " " + ChatColor.DARK_GRAY + "┃ " + ChatColor.WHITE + "%1$s " + ChatColor.DARK_GRAY + "» " + chatColor + "%2$s");
    }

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

    private boolean isTeamRank(String rank) {
        return rank.equalsIgnoreCase("Supporter")
                || rank.equalsIgnoreCase("Moderator")
                || rank.equalsIgnoreCase("Admin");
    }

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
        // Team ranks and the admin permission get no plot limit (Integer.MAX_VALUE). Otherwise
        // premium access allows 10 plots and everyone else 5.
        if (isTeamRank(rank) || p.hasPermission("citybuild.admin")) return Integer.MAX_VALUE;
        return hasPremiumFeatures(p) ? 10 : 5;
    }

    @SuppressWarnings("unused")
    private int getMaxAuctions(Player p) {
        String rank = getPlayerRank(p.getUniqueId());
        if (isTeamRank(rank) || p.hasPermission("citybuild.admin")) return Integer.MAX_VALUE;
        return hasPremiumFeatures(p) ? 10 : 5;
    }

    private boolean hasActiveFlyPass(Player p) {
        // The stored value is an epoch-millisecond expiry. With no entry the default of 0 is never
        // in the future, so there is no pass.
        return flyPassExpirations.getOrDefault(p.getUniqueId(), 0L) > System.currentTimeMillis();
    }

    private boolean canUseFly(Player p) {
        return hasPremiumFeatures(p) || hasActiveFlyPass(p);
    }

    /**
     * Flying is allowed outside the CityBuild world and on unclaimed ground. On a claimed plot
     * without a "fly" flag, it defaults to allowed.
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
        // Only attempts to start flying are checked. Landing is never blocked.
        if (!event.isFlying()) return;

        if (isFlyAllowedOnPlot(p)) {
            return;
        }

        // Besides cancelling the toggle, allowFlight is revoked. It stays off until something
        // grants it again, even after the player leaves the plot.
        event.setCancelled(true);
        if (p.isFlying()) p.setFlying(false);
        p.setAllowFlight(false);
        p.sendMessage(ChatColor.DARK_GRAY + "┃ " + ChatColor.GOLD + "Plot " + ChatColor.DARK_GRAY + "» " + ChatColor.RED + "" + ChatColor.BOLD + "FLIEGEN VERBOTEN " + ChatColor.DARK_GRAY + "┃ " + ChatColor.GRAY + "Auf diesem Plot ist Fliegen nicht erlaubt.");
    }

}
