package com.tornerio.citybuild;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * This maps plot keys of the form "x,z" to the owner's UUID. A key that is absent here means
     * the plot is unclaimed.
     */
    private final Map<String, UUID> plots = new HashMap<>();
    private final Map<String, Map<String, Boolean>> plotFlags = new HashMap<>();
    private final Map<String, Set<UUID>> addedPlayers = new HashMap<>();
    private final Map<String, Map<UUID, Long>> trustedPlayers = new HashMap<>();
    private final Map<UUID, String> lastEnteredPlot = new HashMap<>();
    private final Map<UUID, Boolean> forcedNoFlyOnPlot = new HashMap<>();
    /**
     * This holds merged pairs in the form produced by normalizePlotConnection.
     */
    private final Set<String> mergedPlotConnections = new HashSet<>();
    private final Map<UUID, Double> playerCoins = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> activatedCrateKeys = new HashMap<>();
    private final Map<UUID, Long> flyPassExpirations = new HashMap<>();
    private NamespacedKey flyPassData, crateKeyData, coinVoucherData;

    private static final DecimalFormat MONEY_FORMAT;

    private String getPlotKeyAt(Location loc) {
        if (loc.getWorld() == null || !loc.getWorld().getName().equals("CityBuild")) return null;

        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int plotX = Math.floorDiv(x, 35);
        int plotZ = Math.floorDiv(z, 35);
        int relX = Math.floorMod(x, 35);
        int relZ = Math.floorMod(z, 35);

        // The world is a grid of 35-block cells: the first 30 blocks on each axis are the plot and
        // the last 5 are road. floorDiv and floorMod keep negative coordinates in the right cell,
        // so x = -1 gives plotX = -1 and relX = 34, which is road.
        if (relX < 30 && relZ < 30) return plotX + "," + plotZ;

        // On a road: the position only counts as part of a claimed plot merged across it
        String[] candidates;
        if (relX >= 30 && relZ < 30) {
            candidates = new String[]{plotX + "," + plotZ, (plotX + 1) + "," + plotZ, (plotX - 1) + "," + plotZ};
        } else if (relZ >= 30 && relX < 30) {
            candidates = new String[]{plotX + "," + plotZ, plotX + "," + (plotZ + 1), plotX + "," + (plotZ - 1)};
        } else {
            candidates = new String[]{
                    plotX + "," + plotZ,
                    (plotX + 1) + "," + plotZ,
                    (plotX - 1) + "," + plotZ,
                    plotX + "," + (plotZ + 1),
                    plotX + "," + (plotZ - 1),
                    (plotX + 1) + "," + (plotZ + 1),
                    (plotX + 1) + "," + (plotZ - 1),
                    (plotX - 1) + "," + (plotZ + 1),
                    (plotX - 1) + "," + (plotZ - 1)
            };
        }

        // A road position returns the first claimed candidate that is merged with any other
        // candidate in the list. A road with no merge on either side yields null, as does an
        // unclaimed cell.
        for (String candidate : candidates) {
            if (!plots.containsKey(candidate)) continue;
            for (String other : candidates) {
                if (!candidate.equals(other) && isPlotsMerged(candidate, other)) return candidate;
            }
        }
        return null;
    }

    private String normalizePlotConnection(String a, String b) {
        // The pair is sorted so the key does not depend on argument order. For example, ("1,0",
        // "0,0") and ("0,0", "1,0") both give "0,0|1,0". Every write and lookup of
        // mergedPlotConnections must go through this.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private boolean isPlotsMerged(String a, String b) {
        return mergedPlotConnections.contains(normalizePlotConnection(a, b));
    }

    private String getAdjacentPlotKey(String plotKey, int dx, int dz) {
        String[] parts = plotKey.split(",");
        return (Integer.parseInt(parts[0]) + dx) + "," + (Integer.parseInt(parts[1]) + dz);
    }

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
        // Neighbours are tried in the order +x, -x, +z, -z. Only the first owned, unmerged one is
        // joined, so each call merges at most one pair.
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

        // The connection is recorded before the borders are redrawn, because updatePlotBorder
        // reads the merge state to turn the shared edge into grass.
        mergedPlotConnections.add(normalizePlotConnection(plotKey, target));
        updatePlotBorder(player.getWorld(), plotKey, true);
        updatePlotBorder(player.getWorld(), target, true);
        updateMergedPlotSurface(player.getWorld(), plotKey, target, true);
        saveAllData();

        player.sendMessage("§8┃ §6CityBuild §8» §7§aDeine beiden Plots §e" + plotKey + " §aund §e" + target + " §awurden zu einem großen Plot verbunden!");
    }

    private void updateMergedPlotSurface(World world, String a, String b, boolean merged) {
        // This only acts when merging two plots that touch along one axis. Any other pair, or
        // merged = false, changes nothing.
        if (world == null || a == null || b == null || !merged) return;
        String[] pa = a.split(",");
        String[] pb = b.split(",");
        int ax = Integer.parseInt(pa[0]);
        int az = Integer.parseInt(pa[1]);
        int bx = Integer.parseInt(pb[0]);
        int bz = Integer.parseInt(pb[1]);
        boolean horizontal = az == bz && Math.abs(ax - bx) == 1;
        boolean vertical = ax == bx && Math.abs(az - bz) == 1;
        if (!horizontal && !vertical) return;

        // Replace the road strip between the two plots with grass
        if (horizontal) {
            // Worked example: plots 0,0 and 1,0 give a road strip at x 30..34 and z 0..29. Layer
            // 64 becomes grass and layer 65 is cleared. Road crossings at cell corners are left
            // untouched.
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

    private String findNearestFreePlot(Location loc) {
        // This scans squares of growing radius, x ascending and then z, and returns the first
        // unclaimed key. Each ring rescans the inner cells. It returns null only if every key from
        // -9 to 9 on both axes is claimed.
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
                // A side merged with its neighbour gets grass instead of a slab at y 65, so a
                // merged pair shows no border between them. Claimed plots use dark oak slabs and
                // unclaimed ones use oak.
                if ((x == 0 && mergedLeft) || (x == 29 && mergedRight) || (z == 0 && mergedTop) || (z == 29 && mergedBottom)) {
                    world.getBlockAt(pX + x, 65, pZ + z).setType(Material.GRASS_BLOCK);
                } else {
                    world.getBlockAt(pX + x, 65, pZ + z).setType(mat);
                }
            }
        }
    }

    private boolean hasPlotAccess(Player player, String plotKey) {
        if (!plots.containsKey(plotKey)) return false;
        UUID ownerUUID = plots.get(plotKey);
        if (ownerUUID.equals(player.getUniqueId())) return true;
        Set<UUID> added = addedPlayers.get(plotKey);
        if (added != null && added.contains(player.getUniqueId())) return true;
        Map<UUID, Long> trusted = trustedPlayers.get(plotKey);
        // Trust values are expiry times in epoch milliseconds. An expired entry denies access even
        // before checkTrustedPlayers removes it.
        return trusted != null && trusted.containsKey(player.getUniqueId()) && trusted.get(player.getUniqueId()) > System.currentTimeMillis();
    }

    private void checkTrustedPlayers() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Map.Entry<String, Map<UUID, Long>>> plotIterator = trustedPlayers.entrySet().iterator();
        while (plotIterator.hasNext()) {
            Map<UUID, Long> trusted = plotIterator.next().getValue();
            int before = trusted.size();
            // This drops expired trusts and then removes plots left with no trusted players. The
            // data is saved only if something was actually removed.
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

        // Move events fire constantly, so nothing else runs unless the plot key changes.
        // Road-to-road movement counts as unchanged because both keys are null.
        if (Objects.equals(fromPlot, toPlot)) return;

        if (toPlot != null && plots.containsKey(toPlot)) {
            UUID ownerUUID = plots.get(toPlot);
            Map<String, Boolean> flags = plotFlags.getOrDefault(toPlot, Collections.emptyMap());

            // Unset flags default to entry allowed, fly allowed, and mob spawning allowed. Mob
            // damage defaults to off.
            boolean allPlayersAllowed = flags.getOrDefault("entry", true);
            if (!allPlayersAllowed && !hasPlotAccess(player, toPlot)) {
                // Entry is refused by sending the player back to the previous position.
                event.setTo(event.getFrom());
                player.sendMessage("§8┃ §6Plot §8» §c§lZutritt verweigert §8┃ §7Dieses Plot ist nur für §ePlotmitglieder §7freigegeben.");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.8f);
                return;
            }

            String lastPlot = lastEnteredPlot.get(player.getUniqueId());
            // The greeting and fly handling run only once per plot entered. The stored key is
            // cleared when the player steps onto a road.
            if (lastPlot == null || !lastPlot.equals(toPlot)) {
                lastEnteredPlot.put(player.getUniqueId(), toPlot);
                OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerUUID);
                String ownerName = owner.getName();
                player.sendMessage("§8┃ §6Plot §8» §7Du betrittst das Grundstück von §e" + (ownerName != null ? ownerName : "Unbekannt") + "§7.");

                boolean flyAllowed = flags.getOrDefault("fly", true);
                if (!flyAllowed) {
                    // The marker records that flight was taken away by a plot flag. Flight is
                    // given back on leaving only when this marker was set, so players who never
                    // had it removed are left as they are.
                    forcedNoFlyOnPlot.put(player.getUniqueId(), true);
                    if (player.isFlying()) player.setFlying(false);
                    player.setAllowFlight(false);
                    player.sendMessage("§8┃ §6Plot §8» §c§lFLIEGEN VERBOTEN §8┃ §7Auf dem Plot von §e" + (ownerName != null ? ownerName : "Unbekannt") + " §7ist Fliegen nicht erlaubt.");
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.2f);
                } else {
                    forcedNoFlyOnPlot.remove(player.getUniqueId());
                    if (canUseFly(player) || isBoosterActive("fly")) player.setAllowFlight(true);
                }
            }
        } else if (fromPlot != null) {
            if (forcedNoFlyOnPlot.remove(player.getUniqueId()) != null) {
                if (canUseFly(player) || isBoosterActive("fly")) player.setAllowFlight(true);
            }
        }

        if (toPlot == null) lastEnteredPlot.remove(player.getUniqueId());
    }

    @EventHandler
    public void onCityBuildPvP(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // Projectiles count as player damage when a player shot them. All such damage to players
        // in CityBuild is cancelled, whatever the plot flags say.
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
        // The victim's position decides which plot's flag applies. Only a damager that is itself a
        // Monster is blocked.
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

        // The End world may only be entered through an End portal from Farmwelt. Every other
        // portal route there is cancelled.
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
            // The same End rule is checked here for teleports, before the plot entry check.
            boolean allowed = event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL
                    && event.getFrom().getWorld() != null
                    && "Farmwelt".equals(event.getFrom().getWorld().getName());
            if (!allowed) {
                event.setCancelled(true);
                event.getPlayer().sendMessage("§8┃ §6CityBuild §8» §7§cDas End kann nur über das End-Portal in der Farmwelt betreten werden.");
                return;
            }
        }

        if (!(event.getPlayer() instanceof Player player)) return;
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
        // Only the main hand is handled, so a click that also reports the off hand does not
        // consume a second item.
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        // Tags are checked in the order fly pass, voucher, crate, so an item carrying several tags
        // is used only as the first one found.
        Integer flyMinutes = meta.getPersistentDataContainer().get(flyPassData, PersistentDataType.INTEGER);
        if (flyMinutes != null) {
            event.setCancelled(true);
            // The 60L promotes the product to long. For example, 30 minutes gives 1,800,000 ms.
            long expire = System.currentTimeMillis() + (flyMinutes * 60L * 1000L);
            // Passes do not stack. The later of the old and new expiry is kept, so a 30-minute
            // pass used during a 2-hour pass changes nothing.
            flyPassExpirations.put(player.getUniqueId(), Math.max(flyPassExpirations.getOrDefault(player.getUniqueId(), 0L), expire));
            item.setAmount(item.getAmount() - 1);
            player.setAllowFlight(true);
            // Only 1440 or more and exactly 120 get their own text. Every other duration is shown
            // as 30 minutes.
            player.sendMessage("§8┃ §6CityBuild §8» §7§aFly-Rechte für §e" + (flyMinutes >= 1440 ? "24 Stunden" : (flyMinutes == 120 ? "2 Stunden" : "30 Minuten")) + " §aaktiviert!");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
            saveAllData();
            return;
        }

        Integer voucherAmount = meta.getPersistentDataContainer().get(coinVoucherData, PersistentDataType.INTEGER);
        if (voucherAmount != null) {
            event.setCancelled(true);
            double balance = playerCoins.getOrDefault(player.getUniqueId(), 0.0);
            // The integer voucher value is added to the double balance. A player with no balance
            // starts at 0.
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
            // Activated keys are counted per crate type and increase by one per use.
            activatedCrateKeys.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>()).merge(crateType, 1, Integer::sum);
            player.sendMessage("§8┃ §6CityBuild §8» §7§aDu hast einen " + getCrateDisplayName(crateType) + " §aaktiviert! Nutze §e/crate §azum Öffnen.");
            player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1f);
            saveAllData();
        }
    }

}
