/*
 * Drives the plot commands, menus and protection listeners end to end. Each test starts the server
 * on a temporary folder, joins named players, runs "/p" commands, clicks menu slots, breaks,
 * places or walks, then checks chat lines, world blocks and the config.yml the plug-in saves. The
 * helpers turn coordinates into teleports and block reads in the CityBuild world, and some tests
 * seed config.yml with config before start() so the plug-in reads those values on load. Plots are
 * keyed "x,z": plot 0,0 covers x and z 0 to 29, the road runs 30 to 34, and plot 1,0 starts at x
 * 35. Every test also ends by checking that no handler logged an error.
 */
package com.tornerio.citybuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** One test per plot job, played through the plug-in as the stand-in server loads it. */
class PlotTest extends ServerTestBase {

    /** Writes config.yml from path/value pairs before the start. */
    static void config(Path dir, Object... pathsAndValues) throws IOException {
        // Builds the YAML in memory and saves it where the plug-in's data folder will be, so the
        // plug-in reads these values when it starts. Arguments are taken two at a time, so an odd
        // count throws on the missing value and a non-String path throws a ClassCastException.
        YamlConfiguration config = new YamlConfiguration();
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        Path file = dir.resolve("plugins/CityBuild/config.yml");
        Files.createDirectories(file.getParent());
        config.save(file.toFile());
    }

    static boolean tp(Player player, double x, double z) {
        // Always lands at y 65, one above the grass surface at y 64, so the player stands on a
        // plot or a road. For example, (40, 10) is inside plot 1,0, and (100, 100) is on the road,
        // since 100 − 2 × 35 = 30.
        return player.teleport(new Location(Bukkit.getWorld("CityBuild"), x, 65, z));
    }

    static String pos(Player player) {
        Location l = player.getLocation();
        // Gives the world name and x, y, z as doubles, so a teleport to a plot centre reads
        // "CityBuild 15.0 65.0 15.0".
        return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ();
    }

    static void says(StandInPlayer player, String text) {
        // Checks only the newest message, including the plug-in's "┃ CityBuild » " prefix. With no
        // messages, size() − 1 is −1, so the call throws instead of failing the assertion.
        assertEquals("┃ CityBuild » " + text, player.messages().get(player.messages().size() - 1));
    }

    static Material block(int x, int y, int z) {
        // Reads the block type in the plot world: borders are checked at y 65 and the plot surface
        // at y 64.
        return Bukkit.getWorld("CityBuild").getBlockAt(x, y, z).getType();
    }

    static String slot(StandInPlayer player, int slot) {
        // Describes an item of the open menu's top inventory in the form the assertions expect,
        // material, count, quoted name and lore lines. It throws when no menu is open, because
        // openView() is then null.
        return StandInServer.describe(player.openView().getTopInventory().getItem(slot));
    }

    @AfterEach
    void noHandlerFailed() {
        // JUnit runs a subclass's @AfterEach before the superclass one, so this runs while the
        // server is still up. Any "ERROR " line fails the test and prints the whole log.
        assertFalse(output().contains("ERROR "), output());
    }

    @Test
    void plotAloneOpensTheHelpBook() {
        start();
        cmd(join("Anna"), "/p");
        // The book is printed to the output as page headers followed by the page text, so the
        // first page's title and its first entry are matched together.
        assertTrue(output().contains("Anna [book]\n  page 1: CityBuild-Hilfe\n\n/p claim\nPlot beanspruchen."), output());
        assertTrue(output().contains("  page 2: Plot-Befehle II"));
    }

    @Test
    void claimTakesTheFreePlotAndDrawsADarkOakBorder() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        says(anna, "Dies ist dein erstes Plot und damit kostenlos!");
        // The first claim is free and replaces the unclaimed oak-slab border with dark oak slabs.
        // (0, 65, 10) lies on one edge of plot 0,0 and (29, 65, 29) on its far corner.
        assertEquals(Material.DARK_OAK_SLAB, block(0, 65, 10));
        assertEquals(Material.DARK_OAK_SLAB, block(29, 65, 29));
        // The owner is kept under plots.owners by "x,z" and the claim count under plots.claims by
        // UUID. Both are read from the file, which proves the claim was written to disk.
        assertEquals(id("Anna"), savedConfig().getString("plots.owners.0,0"));
        assertEquals(1, savedConfig().getInt("plots.claims." + id("Anna")));
    }

    @Test
    void autoClaimsTheNearestFreePlotFromTheOriginAndTeleportsToItsCentre() {
        start();
        // Another player takes plot 0,0 first, so the search must skip it.
        cmd(join("Ben"), "/p claim");
        StandInPlayer anna = join("Anna");
        // Standing far away at 500, 500 shows that the search starts at the origin, not at the
        // player.
        tp(anna, 500, 500);
        cmd(anna, "/p auto");
        // Plot −1,−1 starts at x and z −35, so its centre is −35 + 15 = −20 on both axes, the same
        // offset as 15 in plot 0,0.
        assertEquals("CityBuild -20.0 65.0 -20.0", pos(anna));
        assertEquals(id("Anna"), savedConfig().getString("plots.owners.-1,-1"));
        assertTrue(received(anna, "Du hast automatisch ein freies Plot erhalten und wurdest teleportiert!"));
    }

    @Test
    void homeListsTheOwnPlotsAndAClickTeleportsThere() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        StandInPlayer ben = join("Ben");
        // The second player's plot 1,0 must not show up in the first player's list.
        tp(ben, 40, 10);
        cmd(ben, "/p claim");
        tp(anna, 100, 100);
        cmd(anna, "/p h");
        assertEquals("» Deine Grundstücke", openTitle(anna));
        // Own plots start at slot 10. The filler pane in slot 11 shows that the other player's
        // plot was left out.
        assertEquals("GRASS_BLOCK x1 \"Plot ▪ 0,0\" [ | » Klicke zum Teleportieren!]", slot(anna, 10));
        assertTrue(slot(anna, 11).startsWith("BLACK_STAINED_GLASS_PANE"));
        server.click(anna, 10, false);
        // The click lands on the plot centre 15, 15 and closes the menu.
        assertEquals("CityBuild 15.0 65.0 15.0", pos(anna));
        assertTrue(received(anna, "Teleportiert zu Plot 0,0."));
        assertNull(anna.openView());
    }

    @Test
    void flagsMenuTogglesTheFourFlagsAndSavesThem() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        cmd(anna, "/p flags");
        assertEquals("» Plot Einstellungen", openTitle(anna));
        // Slots 2, 4, 6 and 8 hold mob spawning, mob damage, entry and fly, as the saved keys
        // below show. One click on each flips every flag once.
        for (int slot : new int[] {2, 4, 6, 8}) {
            server.click(anna, slot, false);
        }
        YamlConfiguration saved = savedConfig();
        // Each read passes the opposite of the expected value as its default, so a key missing
        // from the file fails rather than passes. The values after one toggle each mean the flags
        // were on, off, on and on before the clicks.
        assertFalse(saved.getBoolean("plots.flags.0,0.mob_spawn", true));
        assertTrue(saved.getBoolean("plots.flags.0,0.mob_damage", false));
        assertFalse(saved.getBoolean("plots.flags.0,0.entry", true));
        assertFalse(saved.getBoolean("plots.flags.0,0.fly", true));
        // The icons follow the state: gray dye means off, lime dye means on, and slot 6 shows a
        // player head while entry is off.
        assertTrue(slot(anna, 2).startsWith("GRAY_DYE"));
        assertTrue(slot(anna, 4).startsWith("LIME_DYE"));
        assertTrue(slot(anna, 6).startsWith("PLAYER_HEAD"));
        assertTrue(slot(anna, 8).contains("GRAY_DYE x1 \"Fly auf Plot\" [ | » Fliegen ist auf diesem Plot verboten. |  | Status: DEAKTIVIERT"));
        // A drag across the menu is cancelled, so items cannot be dragged into or out of it.
        assertTrue(server.fire(new InventoryDragEvent(anna.openView(), anna)).isCancelled());
    }

    @Test
    void entryOffSendsANonMemberBackWhenWalkingIn() throws IOException {
        // Seeds an owned plot with entry off without running a claim, so this covers a flag read
        // from the config on load.
        config(dir, "plots.owners.0,0", id("Anna"), "plots.flags.0,0.entry", false);
        start();
        StandInPlayer ben = join("Ben");
        // (10, 32) lies on the road beside plot 0,0, whose z runs 0 to 29. The walk to z 20
        // crosses into the plot.
        tp(ben, 10, 32);
        server.walk(ben, 10, 65, 20);
        // The move is undone, and the player ends where he started.
        assertEquals("CityBuild 10.0 65.0 32.0", pos(ben));
        assertEquals("┃ Plot » Zutritt verweigert ┃ Dieses Plot ist nur für Plotmitglieder freigegeben.", lastMessage(ben));
    }

    @Test
    void setwarpShowsThePlotInTheWarpMenuWhereAClickTeleportsAndDelwarpRemovesIt() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        // The warp keeps the owner's position at the time of setwarp, not the plot centre, which
        // is why the visitor later lands on 12, 14.
        tp(anna, 12, 14);
        // The first word after setwarp is the category, and the remaining words become the warp
        // name.
        cmd(anna, "/p setwarp Spielershop Mein Laden");
        says(anna, "Dein Plot ist jetzt öffentlich als Mein Laden in der Kategorie Spielershop.");
        StandInPlayer ben = join("Ben");
        tp(ben, 100, 100);
        cmd(ben, "/p warp");
        assertEquals("✦ Öffentliche Plot-Warps ✦", openTitle(ben));
        // A Spielershop warp is shown with an emerald in slot 1, and its lore names the owner and
        // the category.
        assertTrue(slot(ben, 1).startsWith("EMERALD x1 \"Mein Laden\" [ | » Plot von: Anna | » Kategorie: Spielershop"));
        server.click(ben, 1, false);
        assertEquals("CityBuild 12.0 65.0 14.0", pos(ben));
        says(ben, "Du wurdest zu Mein Laden in das Plot von Anna teleportiert.");

        cmd(anna, "/p delwarp");
        says(anna, "Der öffentliche Plot-Warp wurde entfernt.");
        cmd(ben, "/p warp");
        // After delwarp, slot 1 falls back to the filler pane, so the list is built fresh each
        // time the menu opens.
        assertTrue(slot(ben, 1).startsWith("BLACK_STAINED_GLASS_PANE"));
    }

    @Test
    void mergeJoinsTheOwnNeighbourOpensTheBorderAndTurnsTheRoadToPlot() throws IOException {
        // The second claim costs money because only the first is free. 25,000 coins covers it.
        config(dir, "players." + id("Anna") + ".coins", 25000.0);
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        tp(anna, 40, 10);
        cmd(anna, "/p claim");
        // Merge runs from plot 1,0 and joins it with the owner's neighbour 0,0; the message names
        // 1,0 first.
        cmd(anna, "/p merge");
        says(anna, "Deine beiden Plots 1,0 und 0,0 wurden zu einem großen Plot verbunden!");
        // On the shared edge, the border cells at x 29 and x 35 become grass blocks at y 65. The
        // road at x 32 gets a grass surface at y 64 with air above. The outer border at (10, 65,
        // 0) keeps its dark oak slab.
        assertEquals(Material.GRASS_BLOCK, block(29, 65, 10));
        assertEquals(Material.GRASS_BLOCK, block(35, 65, 10));
        assertEquals(Material.GRASS_BLOCK, block(32, 64, 10));
        assertEquals(Material.AIR, block(32, 65, 10));
        assertEquals(Material.DARK_OAK_SLAB, block(10, 65, 0));
        // Merged pairs are saved as "a|b" strings in the list plots.merged.
        assertEquals("[0,0|1,0]", savedConfig().getStringList("plots.merged").toString());
        StandInPlayer ben = join("Ben");
        // The former road now belongs to the merged plot, so a stranger gets the plot refusal, not
        // the road message.
        assertTrue(server.breakBlock(ben, 32, 64, 10).isCancelled());
        says(ben, "Du hast keine Rechte auf diesem Plot.");
    }

    @Test
    void deleteClearsThePlotDropsItsOwnerAndRedrawsTheOakBorder() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        // The owner changes the plot first, breaking the surface and placing stone at y 70, so the
        // reset can be seen.
        server.breakBlock(anna, 10, 64, 10);
        server.place(anna, Material.STONE, 10, 70, 10);
        cmd(anna, "/p delete");
        assertTrue(received(anna, "Dein Plot wurde vollständig geleert und erfolgreich gelöscht."));
        // Deletion rebuilds the plot: grass is back at y 64, the placed stone is gone, and the
        // border returns to the oak slab of an unclaimed plot.
        assertEquals(Material.GRASS_BLOCK, block(10, 64, 10));
        assertEquals(Material.AIR, block(10, 70, 10));
        assertEquals(Material.OAK_SLAB, block(0, 65, 10));
        // Both the owner entry and the claim count are removed, not set to zero or blank.
        assertFalse(savedConfig().contains("plots.owners.0,0"));
        assertFalse(savedConfig().contains("plots.claims." + id("Anna")));
    }

    @Test
    void setownerOffersThePlotAndAcceptSellsItFor25000Coins() throws IOException {
        // The buyer holds 30,000 coins, enough for the 25,000 price.
        config(dir, "players." + id("Ben") + ".coins", 30000.0);
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        StandInPlayer ben = join("Ben");
        cmd(anna, "/p setowner Ben");
        says(anna, "Du hast Ben dein Plot für 25.000,00 Coins angeboten.");
        says(ben, "Anna bietet dir das Plot 0,0 für 25.000,00 Coins an. Nutze /p accept zum Annehmen.");
        // An offer alone does not change the owner.
        assertEquals(id("Anna"), savedConfig().getString("plots.owners.0,0"));
        cmd(ben, "/p accept");
        says(anna, "Du hast dein Plot erfolgreich an Ben verkauft. Du erhältst 25.000,00 Coins.");
        says(ben, "Du bist jetzt Besitzer des Plots 0,0 . Bezahlt wurden 25.000,00 Coins.");
        YamlConfiguration saved = savedConfig();
        assertEquals(id("Ben"), saved.getString("plots.owners.0,0"));
        // The seller's 25,200 is the 25,000 price plus the 200 held before the sale, since the
        // first claim cost nothing. The buyer keeps 30,000 − 25,000 = 5,000.
        assertEquals(25200.0, saved.getDouble("players." + id("Anna") + ".coins"));
        assertEquals(5000.0, saved.getDouble("players." + id("Ben") + ".coins"));
        // The claim count moves with the plot: the buyer gets 1, and the seller's entry is
        // removed.
        assertEquals(1, saved.getInt("plots.claims." + id("Ben")));
        assertFalse(saved.contains("plots.claims." + id("Anna")));
    }

    @Test
    void addedAndTrustedPlayersBuildUntilUnaddedOrUntrusted() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        StandInPlayer ben = join("Ben");
        cmd(anna, "/p add Ben");
        says(ben, "Anna hat dich als Plotmitglied hinzugefügt.");
        // Each check uses a different block, so an earlier break cannot hide a later refusal.
        assertFalse(server.breakBlock(ben, 10, 64, 10).isCancelled());
        cmd(anna, "/p unadd Ben");
        assertTrue(server.breakBlock(ben, 11, 64, 10).isCancelled());

        // The expiry is a millisecond timestamp taken between these two clock reads, plus 4 ×
        // 3,600,000 = 14,400,000 ms.
        long before = System.currentTimeMillis();
        cmd(anna, "/p trust Ben");
        says(ben, "Anna hat dir für 4 Stunden Baurechte auf seinem Plot gegeben.");
        long expiry = savedConfig().getLong("plots.trusted_players.0,0." + id("Ben"));
        assertTrue(expiry >= before + 4 * 3600_000L && expiry <= System.currentTimeMillis() + 4 * 3600_000L);
        assertFalse(server.place(ben, Material.STONE, 12, 65, 10).isCancelled());
        cmd(anna, "/p untrust Ben");
        says(ben, "Anna hat dir die temporären Trust-Rechte entzogen.");
        // After untrust, the place is cancelled and the target block stays air.
        assertTrue(server.place(ben, Material.STONE, 13, 65, 10).isCancelled());
        assertEquals(Material.AIR, block(13, 65, 10));
    }

    @Test
    void buildingIsRefusedOnRoadsUnclaimedAndForeignPlotsButAllowedToOwnerAndAdmin() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        StandInPlayer ben = join("Ben");
        // The break targets are the road at x 32, the unclaimed plot 1,0 at x 40 and the owner's
        // plot at x 10, each with its own refusal message.
        assertTrue(server.breakBlock(ben, 32, 64, 10).isCancelled());
        says(ben, "Du kannst auf der Straße nichts abbauen.");
        assertTrue(server.breakBlock(ben, 40, 64, 10).isCancelled());
        says(ben, "Du kannst auf unbeanspruchten Grundstücken nichts abbauen.");
        assertTrue(server.breakBlock(ben, 10, 64, 10).isCancelled());
        says(ben, "Du hast keine Rechte auf diesem Plot.");
        assertTrue(server.place(ben, Material.STONE, 32, 65, 10).isCancelled());
        says(ben, "Du kannst auf der Straße nichts platzieren.");
        assertTrue(server.place(ben, Material.STONE, 40, 65, 10).isCancelled());
        says(ben, "Du kannst auf unbeanspruchten Grundstücken nichts platzieren.");
        assertTrue(server.place(ben, Material.STONE, 10, 65, 10).isCancelled());
        says(ben, "Du hast keine Rechte auf diesem Plot.");

        assertFalse(server.breakBlock(anna, 10, 64, 10).isCancelled());
        assertFalse(server.place(anna, Material.STONE, 11, 65, 10).isCancelled());
        StandInPlayer admin = join("Carl");
        // Operator status alone lets this player build on the road, on unclaimed land and on a
        // foreign plot.
        server.op("Carl");
        assertFalse(server.breakBlock(admin, 32, 64, 10).isCancelled());
        assertFalse(server.place(admin, Material.STONE, 40, 65, 10).isCancelled());
        assertFalse(server.breakBlock(admin, 12, 64, 10).isCancelled());
    }

    @Test
    void ownersClaimsMergesFlagsMembersTrustsAndWarpsSurviveARestart() throws IOException {
        // 60,000 coins pays for the second claim now and the third after the restart, at 25,000
        // each.
        config(dir, "players." + id("Anna") + ".coins", 60000.0);
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        tp(anna, 40, 10);
        cmd(anna, "/p claim");
        cmd(anna, "/p merge");
        tp(anna, 10, 10);
        cmd(anna, "/p flags");
        // Slot 6 switches entry off for the merged plot.
        server.click(anna, 6, false);
        join("Ben");
        join("Carl");
        cmd(anna, "/p add Ben");
        cmd(anna, "/p trust Carl");
        // The warp goes into the Fishing category, which is shown later with a fishing rod in slot
        // 37.
        cmd(anna, "/p setwarp Fishing Teich");
        // After the restart only the saved config is left, so each check below proves that a value
        // was persisted and reloaded.
        restart();

        // Players must rejoin because the old player objects belonged to the stopped server.
        anna = join("Anna");
        StandInPlayer ben = join("Ben");
        StandInPlayer carl = join("Carl");
        StandInPlayer dora = join("Dora");
        // The new player joins at spawn, which lies inside plot 0,0, so her claim is refused.
        cmd(dora, "/p claim");
        says(dora, "Dieses Plot gehört bereits jemandem!");
        tp(dora, 10, 32);
        server.walk(dora, 10, 65, 20);
        assertEquals("CityBuild 10.0 65.0 32.0", pos(dora));
        assertFalse(server.breakBlock(ben, 10, 64, 10).isCancelled());
        // The trusted player breaks on the former road at x 32 between the merged plots. That
        // works only if both the merge and the trust were reloaded.
        assertFalse(server.breakBlock(carl, 32, 64, 10).isCancelled());
        cmd(dora, "/p warp");
        assertTrue(slot(dora, 37).startsWith("FISHING_ROD x1 \"Teich\""));
        tp(anna, 75, 10);
        cmd(anna, "/p claim");
        // The third claim costs 25,000 and the count reaches 3, so the two earlier claims were
        // still counted after the restart.
        says(anna, "Das Plot hat dich 25.000,00 Coins gekostet.");
        assertEquals(3, savedConfig().getInt("plots.claims." + id("Anna")));
    }
}
