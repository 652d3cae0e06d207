/*
 * Tests the plugin's world features: the spawn point, the fly command, the Farmwelt menu, End
 * access, the ClearLag timer and the monthly farm-world reset. Each test optionally writes a
 * config with writeConfig and then calls start(). It joins players, issues commands with cmd and
 * checks the last chat line, the console output or the player's position. The helpers loc, where
 * and types turn worlds, positions and entities into plain values, so the assertions compare
 * strings and lists. The reset test instead drives the server console in a separate JVM under a
 * faked clock, through consoleAt.
 */
package com.tornerio.citybuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.StandInEntity;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class WorldsTest extends ServerTestBase {

    Location loc(String world, double x, double y, double z) {
        return new Location(world(world), x, y, z);
    }

    /**
     * Prints the world name and the three coordinates as doubles, so whole numbers keep their
     * ".0": a player moved to y 66 reads "CityBuild 40.5 66.0 12.5".
     */
    String where(StandInPlayer player) {
        Location l = player.getLocation();
        return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ();
    }

    /**
     * The entity type names are sorted, so assertions do not depend on spawn order. The cast
     * expects every entity in the world to be a StandInEntity.
     */
    List<String> types(String world) {
        return world(world).getEntities().stream().map(e -> ((StandInEntity) e).getType().name()).sorted().toList();
    }

    @Test
    void setspawnIsUsedBySpawnAlsoAfterARestart() {
        start();
        StandInPlayer anna = join("Anna");
        // Before any spawn is set, /spawn only answers with a message and moves nobody.
        cmd(anna, "/spawn");
        assertEquals("┃ CityBuild » Es wurde noch kein Spawn gesetzt!", lastMessage(anna));
        // Without op, both /setspawn and /pwelt are refused with the same permission line.
        cmd(anna, "/setspawn");
        assertEquals("┃ CityBuild » Dazu hast du keine Berechtigung.", lastMessage(anna));
        cmd(anna, "/pwelt create CityBuild");
        assertEquals("┃ CityBuild » Dazu hast du keine Berechtigung.", lastMessage(anna));

        server.op("Anna");
        // /pwelt create accepts only the name CityBuild; any other name gets the usage line.
        cmd(anna, "/pwelt create Welt");
        assertEquals("┃ CityBuild » Verwendung: /pwelt create CityBuild", lastMessage(anna));
        server.teleport(anna, loc("Farmwelt", 9, 70, 9));
        // The world is already loaded, so the command reports that. It still moves Anna from the
        // Farmwelt to the world's default point 0.5 65 0.5.
        cmd(anna, "/pwelt create CityBuild");
        assertEquals("┃ CityBuild » Die gespeicherte CityBuild-Welt ist bereits geladen.", lastMessage(anna));
        assertEquals("CityBuild 0.5 65.0 0.5", where(anna));

        server.teleport(anna, loc("CityBuild", 40.5, 66, 12.5));
        cmd(anna, "/setspawn");
        assertEquals("┃ CityBuild » Der Spawn wurde erfolgreich gesetzt!", lastMessage(anna));
        server.teleport(anna, loc("Farmwelt", 9, 70, 9));
        cmd(anna, "/spawn");
        assertEquals("┃ CityBuild » Du wurdest zum Spawn teleportiert.", lastMessage(anna));
        assertEquals("CityBuild 40.5 66.0 12.5", where(anna));

        // Ben joins only after the restart and never saw the /setspawn, so he can reach 40.5 66
        // 12.5 only if the spawn was saved and read back.
        restart();
        StandInPlayer ben = join("Ben");
        cmd(ben, "/spawn");
        assertEquals("CityBuild 40.5 66.0 12.5", where(ben));
    }

    @Test
    void flyForPremiumOrAFlyPassStaysOnOnlyInCityBuildAndNotOnNoFlyPlots() throws Exception {
        // The config gives Pia the Premium rank and Tom a fly pass that ends one hour from now
        // (3_600_000 ms). It also gives plot 2,0 the owner Olga and the flag fly: false.
        writeConfig("players:\n  " + id("Pia") + ":\n    rank: Premium\n"
                + "fly_passes:\n  " + id("Tom") + ": " + (System.currentTimeMillis() + 3_600_000L) + "\n"
                + "plots:\n  owners:\n    '2,0': " + id("Olga") + "\n  flags:\n    '2,0':\n      fly: false\n");
        start();
        // Ben has neither the rank nor a pass, so he is refused and flight stays off.
        StandInPlayer ben = join("Ben");
        cmd(ben, "/fly");
        assertEquals("┃ CityBuild » Du darfst /fly nur mit dem Rang Premium oder mit einem aktiven Fly-Ticket nutzen.", lastMessage(ben));
        assertFalse(ben.getAllowFlight());

        StandInPlayer pia = join("Pia");
        cmd(pia, "/fly");
        assertEquals("┃ CityBuild » Flugmodus aktiviert.", lastMessage(pia));
        assertNotNull(server.toggleFlight(pia));
        // After Pia starts flying, 100 ticks pass to show that flight stays on over time inside
        // CityBuild.
        server.tick(100);
        assertTrue(pia.getAllowFlight());
        assertTrue(pia.isFlying());
        // A second /fly toggles flight off again.
        cmd(pia, "/fly");
        assertEquals("┃ CityBuild » Flugmodus deaktiviert.", lastMessage(pia));
        assertFalse(pia.getAllowFlight());

        // Tom has no rank, so the pass alone is enough.
        StandInPlayer tom = join("Tom");
        cmd(tom, "/fly");
        assertEquals("┃ CityBuild » Flugmodus aktiviert.", lastMessage(tom));

        // In the Farmwelt the command is refused even with the Premium rank.
        server.teleport(pia, loc("Farmwelt", 0.5, 65, 0.5));
        cmd(pia, "/fly");
        assertEquals("┃ CityBuild » Du kannst hier nicht fliegen.", lastMessage(pia));
        // The test expects x 80.5, z 10.5 to lie on plot 2,0, where the fly: false flag gives the
        // plot message instead of turning flight on.
        server.teleport(pia, loc("CityBuild", 80.5, 65, 10.5));
        cmd(pia, "/fly");
        assertEquals("┃ Plot » FLIEGEN VERBOTEN ┃ Auf diesem Plot ist Fliegen nicht erlaubt.", lastMessage(pia));
        assertFalse(pia.getAllowFlight());
    }

    @Test
    void farmweltMenuSendsToTheFarmWorldSpawnsAndTheEndItemOnlyTells() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/farmwelt");
        assertEquals("✦ Farmwelt ✦", openTitle(anna));
        assertEquals(Material.END_PORTAL_FRAME, anna.openView().getTopInventory().getItem(15).getType());
        // the reset runs at the end of this month, so that is the next one the clock shows
        String resetDay = YearMonth.now().atEndOfMonth().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        // output() is the server's console text. Slot 22's clock must name the end-of-month date,
        // and the whole output is the failure message.
        assertTrue(output().contains("slot 22: CLOCK x1 \"Monatlicher Reset\"")
                && output().contains("Nächster Reset: " + resetDay + " um 23:59 Uhr]"), output());
        // Slot 11 sends Anna to the Farmwelt spawn, closes the menu and confirms in chat.
        server.click(anna, 11, false);
        assertEquals("Farmwelt 0.5 65.0 0.5", where(anna));
        assertNull(anna.openView());
        assertEquals("┃ CityBuild » Du wurdest in die Farmwelt teleportiert.", lastMessage(anna));

        cmd(anna, "/farmwelt");
        // Slot 13 leads to the Farmwelt nether spawn at the same coordinates.
        server.click(anna, 13, false);
        assertEquals("Farmwelt_nether 0.5 65.0 0.5", where(anna));

        cmd(anna, "/farmwelt");
        // Slot 15 only explains the End rule, and the position stays the same.
        server.click(anna, 15, false);
        assertEquals("┃ CityBuild » Das End kannst du nur über das End-Portal in der Farmwelt betreten.", lastMessage(anna));
        assertEquals("Farmwelt_nether 0.5 65.0 0.5", where(anna));
        // Clicking slot 0 leaves Anna's main hand empty, so no item is taken out of the menu.
        server.click(anna, 0, false);
        assertEquals(Material.AIR, anna.getInventory().getItemInMainHand().getType());
    }

    @Test
    void theFarmEndIsEnteredOnlyThroughAnEndPortalFromFarmwelt() {
        start();
        StandInPlayer anna = join("Anna");
        Location end = world("Farmwelt_the_end").getSpawnLocation();
        String refused = "┃ CityBuild » Das End kann nur über das End-Portal in der Farmwelt betreten werden.";
        // A direct teleport to the End spawn is refused, first from where Anna joined and then
        // from the Farmwelt itself.
        assertFalse(server.teleport(anna, end));
        assertEquals(refused, lastMessage(anna));
        server.teleport(anna, loc("Farmwelt", 5, 65, 5));
        assertFalse(server.teleport(anna, end));
        // A NETHER_PORTAL event aimed at the End, and an END_PORTAL event that starts in the
        // nether, are both cancelled. Only an End portal used in the Farmwelt counts.
        assertTrue(server.fire(new PlayerPortalEvent(anna, anna.getLocation(), end, TeleportCause.NETHER_PORTAL)).isCancelled());
        assertTrue(server.fire(new PlayerPortalEvent(anna, loc("Farmwelt_nether", 5, 65, 5), end, TeleportCause.END_PORTAL)).isCancelled());
        assertEquals(refused, lastMessage(anna));
        assertEquals("Farmwelt", anna.getWorld().getName());

        // portal uses a portal of the given kind from the player's current world. The second
        // nether portal brings Anna back to the Farmwelt, so the End portal is then used from
        // there.
        assertFalse(server.portal(anna, "nether").isCancelled());
        assertEquals("Farmwelt_nether", anna.getWorld().getName());
        server.portal(anna, "nether");
        assertFalse(server.portal(anna, "end").isCancelled());
        assertEquals("Farmwelt_the_end", anna.getWorld().getName());
    }

    @Test
    void clearLagCountsDownInTheFarmWorldsThenRemovesDropsAndMonstersThere() {
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        // Only Anna is in a farm world; Ben stays where he joined, which is used to check that the
        // warnings are not sent to him.
        server.teleport(anna, loc("Farmwelt", 0.5, 65, 0.5));
        server.spawn(EntityType.ZOMBIE, "Farmwelt", 3, 65, 3);
        server.spawn(EntityType.COW, "Farmwelt", 4, 65, 4);
        server.spawn(EntityType.SKELETON, "Farmwelt_the_end", 3, 65, 3);
        world("Farmwelt_nether").dropItemNaturally(loc("Farmwelt_nether", 1, 65, 1), new ItemStack(Material.DIRT));
        // The zombie and the dirt item in CityBuild must survive, because the clean-up only covers
        // the farm worlds.
        server.spawn(EntityType.ZOMBIE, "CityBuild", 100, 65, 100);
        world("CityBuild").dropItemNaturally(loc("CityBuild", 100, 65, 100), new ItemStack(Material.DIRT));

        // 20 ticks times 600 seconds is 12000 ticks; one tick short of that, no warning has come
        // yet.
        server.tick(20 * 600 - 1);
        assertFalse(received(anna, "CLEARLAG"));
        // Tick 12081 is enough for the five one-second warnings (5 down to 1) but not for the
        // removal, which the next 20 ticks bring.
        server.tick(82);
        assertEquals(List.of(5, 4, 3, 2, 1).stream()
                .map(s -> "┃ ⚠ CLEARLAG » In " + s + " Sekunden werden alle feindlichen Mobs und auf dem Boden liegenden Items gelöscht.")
                .toList(), anna.messages().stream().filter(m -> m.contains("CLEARLAG")).toList());
        assertTrue(types("Farmwelt").contains("ZOMBIE"));
        server.tick(20);
        assertEquals("┃ ✓ CLEARLAG » Alle feindlichen Mobs und auf dem Boden liegenden Items wurden gelöscht!", lastMessage(anna));
        assertFalse(received(ben, "CLEARLAG"));
        // The three removed are the Farmwelt zombie, the End skeleton and the nether dirt item.
        // The cow and the player stay because they are not hostile.
        assertTrue(output().contains("[CityBuild] ClearLag abgeschlossen: 3 feindliche Mobs/Items in den Farmwelten entfernt."));
        assertEquals(List.of(), types("Farmwelt_nether"));
        assertEquals(List.of(), types("Farmwelt_the_end"));
        assertFalse(types("Farmwelt").contains("ZOMBIE"));
        assertTrue(types("Farmwelt").containsAll(List.of("COW", "PLAYER")));
        assertTrue(types("CityBuild").containsAll(List.of("ITEM", "ZOMBIE")), types("CityBuild").toString());
        // 200 more ticks start no new cycle, so the count stays at 5 warnings plus the done line,
        // which makes 6.
        server.tick(200);
        assertEquals(6, anna.messages().stream().filter(m -> m.contains("CLEARLAG")).count());
    }

    /** Runs the stand-in server's console in its own JVM under Debian's faketime, the clock set to that time. */
    String consoleAt(String time, String... lines) throws Exception {
        // The plugins folder links to target/classes, so the child JVM loads the freshly built
        // plugin. The link is made only once per test directory.
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        if (!Files.exists(plugins.resolve("citybuild"))) {
            Files.createSymbolicLink(plugins.resolve("citybuild"), new File("target/classes").getAbsoluteFile().toPath());
        }
        // The classpath holds only the locations this JVM loaded StandInServer and SnakeYAML from.
        String classPath = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + new File(Yaml.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // faketime takes the time string and runs the same java executable as this test. The
        // server's main class gets the test directory as its argument.
        Process console = new ProcessBuilder("faketime", time, ProcessHandle.current().info().command().orElseThrow(),
                "-cp", classPath, StandInServer.class.getName(), dir.toString()).redirectErrorStream(true).start();
        // The console commands go to stdin, one per line. Closing stdin ends the input, so the
        // console can finish after the last command.
        console.getOutputStream().write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        console.getOutputStream().close();
        // All output, with stderr merged in, is read before waitFor, so the child cannot block on
        // a full pipe. A non-zero exit fails the test and shows that output.
        String out = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, console.waitFor(), out);
        return out;
    }

    @Test
    void monthlyResetRunsOnceAt2359OnTheLastDayOfTheMonth() throws Exception {
        // The reset task's time gate is reached for real: the server runs under a faked clock (faketime).
        LocalDate last = YearMonth.now().atEndOfMonth();
        // The marker in the End world folder must be gone afterwards, which shows the End world
        // was regenerated as well.
        Files.createDirectories(dir.resolve("Farmwelt_the_end"));
        Files.writeString(dir.resolve("Farmwelt_the_end/marker.txt"), "old");
        String done = "[CityBuild] Monatlicher Reset der Farmwelt, des Farmwelt-Nether und des Farmwelt-End abgeschlossen.";
        // One day earlier at 23:59 the time gate is not met: Anna stays in the Farmwelt and no
        // reset is logged.
        String before = consoleAt(last.minusDays(1) + " 23:59:00", "join Anna", "Anna tp Farmwelt 0.5 65 0.5", "tick 30", "show Anna");
        assertTrue(before.contains("Anna at Farmwelt") && !before.contains(done), before);

        // The diamond block at 3 64 3 must read GRASS_BLOCK after the reset, which shows the
        // Farmwelt was rebuilt. tick 1200, one minute at 20 ticks per second, keeps the timer
        // running within that same minute.
        String out = consoleAt(last + " 23:59:00", "join Anna", "join Ben", "Anna tp Farmwelt 0.5 65 0.5",
                "setblock Farmwelt 3 64 3 DIAMOND_BLOCK", "tick 30", "show Anna", "blocks Farmwelt 3 64 3 3 64 3", "tick 1200");
        // Only players in the farm worlds are told and moved: Anna ends up in CityBuild, while Ben
        // gets no message.
        assertTrue(out.contains("Anna: ┃ CityBuild » Die Farmwelten werden gerade monatlich zurückgesetzt.")
                && !out.contains("Ben: ┃ CityBuild » Die Farmwelten"), out);
        assertTrue(out.contains("Anna at CityBuild") && out.contains("3 64 3 GRASS_BLOCK"), out);
        assertFalse(Files.exists(dir.resolve("Farmwelt_the_end/marker.txt")));
        // the month is saved, so the timer's next run in the same minute does not reset again
        assertEquals(out.indexOf(done), out.lastIndexOf(done), out);
        assertTrue(out.contains(done), out);
        // The saved value is the month in YearMonth's yyyy-MM form.
        assertEquals(YearMonth.now().toString(), savedConfig().getString("last_farm_reset_month"));
    }
}
