/*
 * JUnit tests for the plot rules in the CityBuild world: claiming, claim limits by rank, flags,
 * entry and flight bans, mob and PvP damage, warps, merges, deletion, ownership transfer, members
 * and timed trusts. Each test seeds the config with the statically imported config helper, starts
 * the server and moves players with tp. Outcomes are checked through messages, cancelled events,
 * blocks, open menus and the saved config. Judging by the coordinates used, plot i,0 contains x =
 * 35·i + 5 (10, 40, 75), and x or z = 32 is road. An after-each check fails any test whose server
 * output contains an error line.
 */
package com.tornerio.citybuild;

import static com.tornerio.citybuild.PlotTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules and error paths the plot jobs rest on. */
class PlotRulesTest extends ServerTestBase {

    /**
     * Runs after every test. A handler exception logged as "ERROR " fails the test even when all
     * assertions passed.
     */
    @AfterEach
    void noHandlerFailed() {
        assertFalse(output().contains("ERROR "), output());
    }

    @Test
    void furtherClaimsCost25000AndAreRefusedOnRoadsOwnedPlotsAndWithoutMoney() throws IOException {
        // 30000 coins covers one paid plot but not two.
        config(dir, "players." + id("Anna") + ".coins", 30000.0);
        start();
        StandInPlayer anna = join("Anna");
        // The first claim at the spawn plot 0,0 is free. The claim at 40,10 then costs 25,000,
        // leaving 30,000 - 25,000 = 5,000.
        cmd(anna, "/p claim");
        tp(anna, 32, 10);
        cmd(anna, "/p claim");
        says(anna, "Du stehst auf keinem Plot (du bist auf der Straße)!");
        tp(anna, 40, 10);
        cmd(anna, "/p claim");
        says(anna, "Das Plot hat dich 25.000,00 Coins gekostet.");
        assertEquals(5000.0, savedConfig().getDouble("players." + id("Anna") + ".coins"));
        tp(anna, 75, 10);
        cmd(anna, "/p claim");
        says(anna, "Du hast nicht genug Geld! Ein weiteres Plot kostet 25.000,00 Coins.");
        // Ben joins at spawn, which is Anna's plot 0,0.
        StandInPlayer ben = join("Ben");
        cmd(ben, "/p claim");
        says(ben, "Dieses Plot gehört bereits jemandem!");
        YamlConfiguration saved = savedConfig();
        assertEquals(2, saved.getInt("plots.claims." + id("Anna")));
        assertEquals(id("Anna"), saved.getString("plots.owners.0,0"));
        // The refused claim at 75,10 must not have written an owner for 2,0.
        assertFalse(saved.contains("plots.owners.2,0"));
    }

    @Test
    void claimLimitsAreFiveTenForPremiumAndNoneForTeamRanks() throws IOException {
        String anna = "players." + id("Anna"), ben = "players." + id("Ben"), carl = "players." + id("Carl");
        // Anna has no rank and already has 5 claims. Ben is Premium with 9, and Carl is Supporter
        // with 50, to test each limit.
        config(dir, anna + ".coins", 1e6, "plots.claims." + id("Anna"), 5,
                ben + ".coins", 1e6, ben + ".rank", "Premium", "plots.claims." + id("Ben"), 9,
                carl + ".coins", 1e6, carl + ".rank", "Supporter", "plots.claims." + id("Carl"), 50);
        start();
        StandInPlayer a = join("Anna");
        cmd(a, "/p claim");
        says(a, "Du hast bereits das maximale Limit von 5 Plots erreicht.");
        // /p auto is refused before it moves her: her position must be unchanged.
        String before = pos(a);
        cmd(a, "/p auto");
        says(a, "Du hast bereits das maximale Limit von 5 Plots erreicht.");
        assertEquals(before, pos(a));
        StandInPlayer b = join("Ben");
        // Ben's tenth claim succeeds and reaches the Premium limit, so the next one is refused.
        cmd(b, "/p claim");
        assertEquals(id("Ben"), savedConfig().getString("plots.owners.0,0"));
        tp(b, 40, 10);
        cmd(b, "/p claim");
        says(b, "Du hast bereits das maximale Limit von 10 Plots erreicht.");
        StandInPlayer c = join("Carl");
        tp(c, 75, 10);
        cmd(c, "/p claim");
        assertEquals(id("Carl"), savedConfig().getString("plots.owners.2,0"));
        // Supporter has no limit, so the count goes from 50 to 51.
        assertEquals(51, savedConfig().getInt("plots.claims." + id("Carl")));
        // x = 35·i + 5 lands in plot i,0. This adds 15 more claims for Carl.
        for (int i = 3; i < 18; i++) {
            tp(c, 35 * i + 5, 10);
            cmd(c, "/p claim");
        }
        cmd(c, "/p h");
        assertEquals("» Deine Grundstücke", openTitle(c));
        // With that many plots, the home menu lists one in slot 26 as well.
        assertTrue(slot(c, 26).startsWith("GRASS_BLOCK"), slot(c, 26));
    }

    @Test
    void flagsAreForTheOwnerOnTheirPlotAndOtherSlotsChangeNothing() throws IOException {
        config(dir, "plots.owners.0,0", id("Anna"), "plots.added_players.0,0", List.of(id("Ben")));
        start();
        StandInPlayer ben = join("Ben");
        // Ben is a member of plot 0,0 but not its owner, so the flags menu is refused.
        cmd(ben, "/p flags");
        says(ben, "Du kannst diesen Befehl nur auf deinem eigenen Plot ausführen!");
        assertNull(ben.openView());
        StandInPlayer anna = join("Anna");
        tp(anna, 32, 10);
        // On the road the command opens no menu.
        cmd(anna, "/p flags");
        assertNull(anna.openView());
        tp(anna, 10, 10);
        cmd(anna, "/p flags");
        // Clicks in the flags menu are always cancelled. Slot 13 keeps its book, and the click
        // changes nothing.
        assertTrue(server.click(anna, 13, false).isCancelled());
        assertTrue(slot(anna, 13).startsWith("BOOK"));
        tp(anna, 40, 10);
        // Anna is now on plot 1,0, which she does not own. Any click closes the menu and saves no
        // flag for 0,0.
        server.click(anna, 2, false);
        assertNull(anna.openView());
        says(anna, "Du bist nicht mehr auf deinem eigenen Plot.");
        assertFalse(savedConfig().contains("plots.flags.0,0.mob_spawn"));
    }

    @Test
    void entryOffCancelsTeleportsOfStrangersButLetsMembersIn() throws IOException {
        config(dir, "plots.owners.0,0", id("Anna"), "plots.flags.0,0.entry", false,
                "plots.added_players.0,0", List.of(id("Carl")));
        start();
        StandInPlayer ben = join("Ben");
        tp(ben, 32, 10);
        // With entry off, tp reports the teleport as refused, and Ben stays on the road at 32.
        assertFalse(tp(ben, 10, 10));
        assertEquals("CityBuild 32.0 65.0 10.0", pos(ben));
        assertTrue(received(ben, "Zutritt verweigert"));
        StandInPlayer carl = join("Carl");
        tp(carl, 32, 10);
        // Carl, as a member, can both walk and teleport onto the plot.
        server.walk(carl, 20, 65, 10);
        assertEquals("CityBuild 20.0 65.0 10.0", pos(carl));
        tp(carl, 32, 10);
        assertTrue(tp(carl, 10, 10));
        assertFalse(received(carl, "Zutritt verweigert"));
    }

    @Test
    void flyOffTakesFlightOnEnteringAndOnAToggleAndGivesItBackOnLeaving() throws IOException {
        config(dir, "plots.owners.0,0", id("Anna"), "plots.flags.0,0.fly", false,
                "players." + id("Ben") + ".rank", "Premium");
        start();
        StandInPlayer ben = join("Ben");
        // 10,32 is road, where the Premium player may enable flight.
        tp(ben, 10, 32);
        cmd(ben, "/fly");
        server.toggleFlight(ben);
        assertTrue(ben.isFlying());
        // Walking onto plot 0,0, where flying is off, stops the flight and removes permission to
        // fly. Walking back to the road restores the permission.
        server.walk(ben, 10, 65, 20);
        assertFalse(ben.isFlying());
        assertFalse(ben.getAllowFlight());
        assertTrue(lastMessage(ben).startsWith("┃ Plot » FLIEGEN VERBOTEN ┃ Auf dem Plot von"));
        server.walk(ben, 10, 65, 32);
        assertTrue(ben.getAllowFlight());

        tp(ben, 10, 20);
        // Even after a teleport straight onto the plot, a flight toggle there is cancelled.
        assertTrue(server.toggleFlight(ben).isCancelled());
        assertFalse(ben.isFlying());
        assertFalse(ben.getAllowFlight());
    }

    @Test
    void mobSpawnAndMonsterHitsFollowTheFlagsAndPvpIsAlwaysCancelled() throws IOException {
        config(dir, "plots.owners.0,0", id("Anna"), "plots.flags.0,0.mob_spawn", false,
                "plots.owners.1,0", id("Anna"), "plots.flags.1,0.mob_damage", true);
        start();
        // Spawns are blocked on plot 0,0 (mob_spawn false) but allowed on the road and on 1,0.
        assertNull(server.spawn(EntityType.ZOMBIE, "CityBuild", 10, 65, 10));
        assertNotNull(server.spawn(EntityType.ZOMBIE, "CityBuild", 32, 65, 10));
        Entity zombie = server.spawn(EntityType.ZOMBIE, "CityBuild", 40, 65, 10);
        assertNotNull(zombie);
        StandInPlayer anna = join("Anna");
        // Anna stands on spawn plot 0,0, which has no mob_damage flag, so the zombie's hit is
        // cancelled. On 1,0 with mob_damage true, it lands.
        assertTrue(server.damage(zombie, anna).isCancelled());
        tp(anna, 40, 10);
        assertFalse(server.damage(zombie, anna).isCancelled());

        StandInPlayer ben = join("Ben");
        // Player hits, melee or shot, are cancelled on a plot and on the road in CityBuild. Only
        // in Farmwelt does the same hit go through.
        assertTrue(server.damage(ben, anna).isCancelled());
        assertTrue(server.shoot(ben, anna).isCancelled());
        tp(ben, 32, 10);
        tp(anna, 33, 10);
        assertTrue(server.damage(ben, anna).isCancelled());
        anna.teleport(new Location(world("Farmwelt"), 0, 65, 0));
        ben.teleport(new Location(world("Farmwelt"), 1, 65, 0));
        assertFalse(server.damage(ben, anna).isCancelled());
    }

    @Test
    void warpsAreSortedByCategoryAndRefusedWithBadInput() throws IOException {
        config(dir, "plots.owners.0,0", id("Anna"), "plots.owners.1,0", id("Ben"));
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p setwarp Weizenfarm Felder");
        StandInPlayer ben = join("Ben");
        tp(ben, 40, 10);
        cmd(ben, "/p setwarp Fishing Teich");
        StandInPlayer carl = join("Carl");
        cmd(carl, "/p warp");
        // The warp menu groups by category in rows: slot 1 is a filler pane, Weizenfarm warps
        // start at slot 19 and Fishing warps at 37.
        assertTrue(slot(carl, 1).startsWith("BLACK_STAINED_GLASS_PANE"));
        assertTrue(slot(carl, 19).startsWith("WHEAT x1 \"Felder\" [ | » Plot von: Anna | » Kategorie: Weizenfarm"));
        assertTrue(slot(carl, 37).startsWith("FISHING_ROD x1 \"Teich\" [ | » Plot von: Ben | » Kategorie: Fishing"));
        cmd(ben, "/p delete");
        // Ben's deleted plot leaves a stale warp entry. Clicking it refuses with a message and
        // keeps Carl at spawn.
        server.click(carl, 37, false);
        says(carl, "Dieser Warp ist nicht mehr verfügbar.");
        assertEquals("CityBuild 0.5 65.0 0.5", pos(carl));

        cmd(anna, "/p setwarp Garten Beete");
        // Only the three listed categories are accepted. A name must be 1 to 32 characters, so 33
        // is refused.
        says(anna, "Ungültige Kategorie. Nutze: Spielershop, Weizenfarm oder Fishing.");
        cmd(anna, "/p setwarp Fishing " + "x".repeat(33));
        says(anna, "Der Warpname muss zwischen 1 und 32 Zeichen lang sein.");
        cmd(anna, "/p setwarp Fishing");
        says(anna, "Verwendung: /p setwarp <Spielershop|Weizenfarm|Fishing> <Warpname>");
        cmd(carl, "/p setwarp Fishing Teich");
        says(carl, "Du musst auf deinem eigenen Plot stehen.");
        cmd(carl, "/p delwarp");
        says(carl, "Du musst auf deinem eigenen Plot stehen.");
        // The first delwarp removes the Felder warp, so the second finds none.
        cmd(anna, "/p delwarp");
        cmd(anna, "/p delwarp");
        says(anna, "Auf diesem Plot ist aktuell kein öffentlicher Warp gesetzt.");
    }

    @Test
    void mergeNeedsAnOwnUnmergedNeighbourAndOnlyTheRoadBetweenMergedPlotsIsPlot() throws IOException {
        // Plot 0,0 is merged west with -1,0 and north with 0,-1. Ben owns the east neighbour 1,0.
        config(dir, "plots.owners.0,0", id("Anna"), "plots.owners.-1,0", id("Anna"), "plots.owners.0,-1", id("Anna"),
                "plots.owners.1,0", id("Ben"), "plots.merged", List.of("-1,0|0,0", "0,-1|0,0"));
        start();
        StandInPlayer anna = join("Anna");
        // The road strip between merged plots, here x = -3 and z = -3, is grass and breakable like
        // plot land.
        assertEquals(Material.GRASS_BLOCK, block(-3, 64, 10));
        assertFalse(server.breakBlock(anna, -3, 64, 10).isCancelled());
        assertFalse(server.breakBlock(anna, 10, 64, -3).isCancelled());
        // Roads next to unmerged plots, and the corner at 32,32, stay road and cannot be broken.
        assertTrue(server.breakBlock(anna, 32, 64, 10).isCancelled());
        says(anna, "Du kannst auf der Straße nichts abbauen.");
        assertTrue(server.breakBlock(anna, 10, 64, 32).isCancelled());
        says(anna, "Du kannst auf der Straße nichts abbauen.");
        assertTrue(server.breakBlock(anna, 32, 64, 32).isCancelled());
        says(anna, "Du kannst auf der Straße nichts abbauen.");

        // Both of Anna's neighbours are already merged, and 1,0 is not hers, so there is nothing
        // to merge.
        cmd(anna, "/p merge");
        says(anna, "Es gibt kein direkt angrenzendes eigenes Plot, das noch nicht gemergt ist.");
        StandInPlayer ben = join("Ben");
        cmd(ben, "/p merge");
        says(ben, "Du musst auf einem deiner eigenen Plots stehen, um /p merge zu benutzen.");
        // Neither failed merge changed the merge list.
        assertEquals(2, savedConfig().getStringList("plots.merged").size());
    }

    @Test
    void deleteDropsFlagsMembersTrustsWarpsAndMergesAndLowersTheClaimCount() throws IOException {
        // A serialized Bukkit Location, stored as the warp target of plot 0,0.
        Map<String, Object> spot = Map.of("==", "Location", "world", "CityBuild", "x", 5.0, "y", 65.0, "z", 5.0, "yaw", 0.0, "pitch", 0.0);
        config(dir, "plots.owners.0,0", id("Anna"), "plots.owners.1,0", id("Anna"), "plots.claims." + id("Anna"), 2,
                "plots.merged", List.of("0,0|1,0"), "plots.flags.0,0.entry", false,
                "plots.added_players.0,0", List.of(id("Ben")),
                "plots.trusted_players.0,0." + id("Carl"), System.currentTimeMillis() + 3600_000L,
                "plots.warps.0,0.name", "Teich", "plots.warps.0,0.category", "fishing", "plots.warps.0,0.location", spot);
        start();
        StandInPlayer ben = join("Ben");
        cmd(ben, "/p delete");
        says(ben, "Du stehst auf keinem deiner Plots!");
        // Before deletion, the edge block at 29,65,10 is grass, because 0,0 is merged with 1,0.
        assertEquals(Material.GRASS_BLOCK, block(29, 65, 10));
        StandInPlayer anna = join("Anna");
        // Anna stands on 0,0, so only that plot is deleted. The owner entry for 1,0 stays, and her
        // claim count drops from 2 to 1.
        cmd(anna, "/p delete");
        YamlConfiguration saved = savedConfig();
        assertEquals(id("Anna"), saved.getString("plots.owners.1,0"));
        assertFalse(saved.contains("plots.owners.0,0"));
        assertEquals(1, saved.getInt("plots.claims." + id("Anna")));
        assertTrue(saved.getStringList("plots.merged").isEmpty());
        for (String section : List.of("flags", "added_players", "trusted_players", "warps")) {
            assertFalse(saved.contains("plots." + section + ".0,0"), section);
        }
        // With the merge gone, the edge at 29,65,10 becomes a slab again.
        assertEquals(Material.OAK_SLAB, block(29, 65, 10));
        assertTrue(server.breakBlock(ben, 10, 64, 10).isCancelled());
        says(ben, "Du kannst auf unbeanspruchten Grundstücken nichts abbauen.");
    }

    @Test
    void aDeletedPlotStaysFreeAndTheClaimCountStaysDroppedAfterARestart() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/p claim");
        cmd(anna, "/p delete");
        restart();
        anna = join("Anna");
        cmd(anna, "/p h");
        // After the restart, the home menu shows a filler pane in slot 10 instead of a plot.
        assertTrue(slot(anna, 10).startsWith("BLACK_STAINED_GLASS_PANE"));
        tp(anna, 40, 10);
        cmd(anna, "/p claim");
        // The claim count saved as zero makes the next claim free again.
        says(anna, "Dies ist dein erstes Plot und damit kostenlos!");
        assertFalse(savedConfig().contains("plots.owners.0,0"));
    }

    @Test
    void setownerIsRefusedToOfflineSelfFullAndPoorBuyersAndToNonOwners() throws IOException {
        // Ben already has 5 claims, which is the default limit. Carl has only 100 coins, below the
        // 25,000 price.
        config(dir, "plots.owners.0,0", id("Anna"), "plots.claims." + id("Anna"), 1,
                "players." + id("Ben") + ".coins", 1e6, "plots.claims." + id("Ben"), 5,
                "players." + id("Carl") + ".coins", 100.0);
        start();
        StandInPlayer anna = join("Anna");
        join("Ben");
        StandInPlayer carl = join("Carl");
        cmd(anna, "/p setowner");
        says(anna, "Verwendung: /p setowner <Spieler>");
        cmd(anna, "/p setowner Dora");
        says(anna, "Der Käufer muss online sein.");
        cmd(anna, "/p setowner Anna");
        says(anna, "Du kannst dein Plot nicht an dich selbst übertragen.");
        cmd(anna, "/p setowner Ben");
        says(anna, "Ben hat bereits das maximale Plot-Limit von 5 erreicht.");
        cmd(anna, "/p setowner Carl");
        says(anna, "Carl hat nicht genug Coins für das Plot.");
        // The poor buyer is told as well.
        says(carl, "Du hast nicht genug Coins. Ein Plot kostet 25.000,00 Coins.");
        cmd(carl, "/p setowner Ben");
        says(carl, "Du musst auf deinem eigenen Plot stehen, um den Besitzer zu ändern.");
        cmd(carl, "/p accept");
        says(carl, "Du hast kein offenes Plot-Angebot.");
        // No refused transfer moved the plot or any coins.
        YamlConfiguration saved = savedConfig();
        assertEquals(id("Anna"), saved.getString("plots.owners.0,0"));
        assertEquals(100.0, saved.getDouble("players." + id("Carl") + ".coins"));
        assertEquals(1e6, saved.getDouble("players." + id("Ben") + ".coins"));
    }

    @Test
    void memberCommandsNeedTheOwnerAnOnlinePlayerAndAnExistingEntry() throws IOException {
        config(dir, "plots.owners.0,0", id("Anna"));
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        cmd(anna, "/p add");
        says(anna, "Verwendung: /p add <Spieler>");
        cmd(anna, "/p trust Dora");
        says(anna, "Der Spieler wurde nicht gefunden oder ist nicht online.");
        // Ben was never added or trusted, so both removals are refused.
        cmd(anna, "/p unadd Ben");
        says(anna, "Ben ist kein Mitglied dieses Plots.");
        cmd(anna, "/p untrust Ben");
        says(anna, "Ben hat aktuell keine /p trust-Rechte auf diesem Plot.");
        cmd(ben, "/p add Ben");
        says(ben, "Du stehst auf keinem deiner eigenen Grundstücke!");
        // None of the refused commands gave Ben building rights on Anna's plot.
        assertTrue(server.breakBlock(ben, 10, 64, 10).isCancelled());
    }

    @Test
    void expiredTrustsAreDroppedByTheTaskAndAllTrustsWhenTheOwnerQuits() throws IOException {
        // Ben's trust expired one second ago. Carl's is valid for one more hour.
        config(dir, "plots.owners.0,0", id("Anna"),
                "plots.trusted_players.0,0." + id("Ben"), System.currentTimeMillis() - 1000L,
                "plots.trusted_players.0,0." + id("Carl"), System.currentTimeMillis() + 3600_000L);
        start();
        StandInPlayer ben = join("Ben");
        StandInPlayer carl = join("Carl");
        // An expired trust grants nothing even before the task has run.
        assertTrue(server.breakBlock(ben, 10, 64, 10).isCancelled());
        // One tick runs the cleanup task, which deletes the expired entry from the saved config.
        server.tick(1);
        assertFalse(savedConfig().contains("plots.trusted_players.0,0." + id("Ben")));
        assertTrue(savedConfig().contains("plots.trusted_players.0,0." + id("Carl")));
        assertFalse(server.breakBlock(carl, 10, 64, 10).isCancelled());

        // When the owner quits, every trust on her plot is dropped. Carl, who could break blocks
        // before, is now refused.
        server.quit(join("Anna"));
        assertFalse(savedConfig().contains("plots.trusted_players.0,0"));
        assertTrue(server.breakBlock(carl, 11, 64, 10).isCancelled());
    }
}
