/*
 * Covers ranks, titles, the chat formats that show the rank, and the Premium extras of colour
 * codes and glow. Tests seed config.yml through writeConfig with the player(...) YAML from
 * EconomyTest, plus job levels and play-time files for the titles. They then act as operator,
 * ranked and plain players and check messages, tab names, the names shown over the head,
 * scoreboard teams and the saved config.
 */
package com.tornerio.citybuild;

import static com.tornerio.citybuild.EconomyTest.id;
import static com.tornerio.citybuild.EconomyTest.player;
import static com.tornerio.citybuild.EconomyTest.slot;
import static com.tornerio.citybuild.EconomyTest.standNames;
import static com.tornerio.citybuild.EconomyTest.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.scoreboard.Team;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInScoreboard;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

class RankAndChatTest extends ServerTestBase {

    private void playTime(String name, long ticks) throws Exception {
        // Writes the play time as a plain tick count to stats/<uuid>.txt under the server folder
        // before the server starts.
        Path file = dir.resolve("stats/" + id(name) + ".txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, Long.toString(ticks));
    }

    private static String jobs(String name, int miner) {
        // Returns one player's entry for the block under jobs: levels:, indented four spaces below
        // the UUID. Only the Miner level differs between callers.
        return "    " + id(name) + ":\n      Fischer: 100\n      Jäger: 100\n      Holzfäller: 100\n      Miner: " + miner + "\n";
    }

    @Test
    void setrangSetsARankForAdminsOnlyAndUpdatesTabAndTitle() throws Exception {
        writeConfig("players:\n" + player("Ben", "rank: Premium", "title: prince"));
        start();
        StandInPlayer anna = join("Anna");
        server.op("Anna");
        StandInPlayer ben = join("Ben");
        StandInPlayer clara = join("Clara");
        // A player who is neither an operator nor of a staff rank is refused.
        cmd(clara, "/setrang Ben Admin");
        assertTrue(lastMessage(clara).endsWith("Dazu hast du keine Berechtigung."));
        cmd(anna, "/setrang Ben");
        assertTrue(lastMessage(anna).endsWith("Verwendung: /setrang <Spieler> <Admin/Moderator/Supporter/Premium/Spieler>"));
        cmd(anna, "/setrang Nobody Admin");
        assertTrue(lastMessage(anna).endsWith("Spieler wurde nicht gefunden."));
        assertEquals("[Premium] Ben", tab(ben));

        // The rank name is matched without regard to case, so "admin" is stored and shown as
        // Admin.
        cmd(anna, "/setrang Ben admin");
        assertTrue(lastMessage(anna).endsWith("Du hast den Rang von Ben auf Admin gesetzt."));
        assertTrue(lastMessage(ben).endsWith("Dein Rang wurde auf Admin gesetzt."));
        assertEquals("[Admin] Ben", tab(ben));
        // The title seeded as prince still shows, capitalised, as the third name.
        assertEquals(List.of("", "", "Prince"), standNames(ben));
        // Dropping to Spieler also clears the title: the name over the head goes empty, and the
        // saved title becomes "none".
        cmd(anna, "/setrang Ben Spieler");
        assertEquals("[Spieler] Ben", tab(ben));
        assertEquals(List.of("", "", ""), standNames(ben));
        server.stop();
        assertEquals("Spieler", savedConfig().getString("players." + id("Ben") + ".rank"));
        assertEquals("none", savedConfig().getString("players." + id("Ben") + ".title"));
    }

    @Test
    void titleMenuSelectsUnlockedTitlesSavesThemShowsThemOverheadAndRefusesLockedOnes() throws Exception {
        writeConfig("players:\n" + player("Clara", "rank: Premium") + "jobs:\n  levels:\n" + jobs("Anna", 100) + jobs("Ben", 99));
        // 20 ticks × 3,600 s × 48 gives 3,456,000 ticks, which is 48 hours. The first player has
        // one tick more and the second exactly that. The two also differ by one Miner level, 100
        // against 99, so the second player's barriers at slots 10 and 12 mark where both limits
        // lie.
        playTime("Anna", 20L * 60 * 60 * 48 + 1);
        playTime("Ben", 20L * 60 * 60 * 48);
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        StandInPlayer clara = join("Clara");

        cmd(anna, "/titel");
        assertEquals("✦ Titel ✦", openTitle(anna));
        assertEquals(Material.NAME_TAG, slot(anna, 4).getType());
        assertEquals(Material.EMERALD, slot(anna, 10).getType());
        assertEquals(Material.EXPERIENCE_BOTTLE, slot(anna, 12).getType());
        assertEquals(Material.BARRIER, slot(anna, 14).getType());
        assertEquals(Material.BARRIER, slot(anna, 16).getType());
        // A locked title answers with a message and keeps the menu open, while picking an unlocked
        // one closes it.
        server.click(anna, 14, false);
        assertTrue(lastMessage(anna).endsWith("Dieser Titel ist für dich noch gesperrt."));
        assertNotNull(anna.openView());
        server.click(anna, 10, false);
        assertTrue(lastMessage(anna).endsWith("Du hast den Titel Jobs Meister ausgewählt."));
        assertNull(anna.openView());
        assertEquals(List.of("", "", "Jobs Meister"), standNames(anna));
        // Titles are saved as lower-case ids with underscores, so "Jobs Meister" is stored as
        // jobs_meister.
        assertEquals("jobs_meister", savedConfig().getString("players." + id("Anna") + ".title"));
        cmd(anna, "/titel");
        server.click(anna, 12, false);
        assertEquals(List.of("", "", "Profi"), standNames(anna));

        cmd(ben, "/titel");
        assertEquals(Material.BARRIER, slot(ben, 10).getType());
        assertEquals(Material.BARRIER, slot(ben, 12).getType());
        server.click(ben, 12, false);
        assertTrue(lastMessage(ben).endsWith("Dieser Titel ist für dich noch gesperrt."));

        cmd(clara, "/titel");
        // The Premium player sees slot 14 unlocked as pink dye and can pick Princess at slot 16.
        assertEquals(Material.PINK_DYE, slot(clara, 14).getType());
        server.click(clara, 16, false);
        assertTrue(lastMessage(clara).endsWith("Du hast den Titel Princess ausgewählt."));
        assertEquals(List.of("", "Princess", "Profi"), standNames(anna));

        cmd(anna, "/titel");
        // Slot 4, the name tag, removes the title, which is then saved as "none".
        server.click(anna, 4, false);
        assertTrue(lastMessage(anna).endsWith("Dein Titel wurde entfernt."));
        assertEquals(List.of("", "", "Princess"), standNames(anna));
        assertEquals("none", savedConfig().getString("players." + id("Anna") + ".title"));
        assertEquals("princess", savedConfig().getString("players." + id("Clara") + ".title"));
    }

    @Test
    void chatLineCarriesTheRankAndColourCodesOnlyForPremium() throws Exception {
        writeConfig("players:\n" + player("Ben", "rank: Premium"));
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        StandInPlayer clara = join("Clara");

        server.chat(anna, "Hallo zusammen");
        assertEquals("[Spieler] ┃ Anna » Hallo zusammen", lastMessage(ben));
        // For a Spieler the & codes are cut from the message itself, so "&cRot und &lfett" becomes
        // "Rot und fett", and the sender is told which rank is needed.
        assertEquals("Rot und fett", server.chat(anna, "&cRot und &lfett").getMessage());
        assertTrue(received(anna, "Farbcodes sind erst ab dem Rang Premium verfügbar."));
        assertEquals("[Spieler] ┃ Anna » Rot und fett", lastMessage(clara));

        // For Premium, each & before a code becomes §, so the colour stays in the message.
        assertEquals("§cRot", server.chat(ben, "&cRot").getMessage());
        assertEquals("[Premium] ┃ Ben » Rot", lastMessage(anna));
        assertFalse(received(ben, "Farbcodes"));
    }

    @Test
    void handelschatGoesToEveryoneWithTheRankPrefix() throws Exception {
        writeConfig("players:\n" + player("Ben", "rank: Premium"));
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        cmd(ben, "/handelschat Verkaufe 64 Eisen");
        assertEquals("Handelschat » [Premium] Ben » Verkaufe 64 Eisen", lastMessage(anna));
        assertEquals("Handelschat » [Premium] Ben » Verkaufe 64 Eisen", lastMessage(ben));
        // Without text, only the usage line is sent. Nobody else receives anything, as the other
        // player's last line stays the earlier trade message.
        cmd(anna, "/handelschat");
        assertTrue(received(anna, "Verwendung: /handelschat <Nachricht>"));
        assertEquals("Handelschat » [Premium] Ben » Verkaufe 64 Eisen", lastMessage(ben));
    }

    @Test
    void glowIsForPremiumAndPutsTheGlowingPlayerInTheGlowTeamOfEveryBoard() throws Exception {
        writeConfig("players:\n" + player("Ben", "rank: Premium"));
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        cmd(anna, "/glow");
        assertTrue(lastMessage(anna).endsWith("Dieser Befehl ist ab dem Rang Premium verfügbar. Teammitglieder dürfen ihn ebenfalls nutzen."));
        assertFalse(anna.isGlowing());

        cmd(ben, "/glow");
        assertTrue(ben.isGlowing());
        assertTrue(lastMessage(ben).endsWith("Leuchteffekt aktiviert."));
        // The viewer joins after the glow is switched on, so the glow team must also be added to
        // the boards of players who join later.
        StandInPlayer clara = join("Clara");
        // The team name is "glow_" followed by the first 12 hex digits of the UUID with its dashes
        // removed.
        String name = "glow_" + id("Ben").replace("-", "").substring(0, 12);
        Team team = clara.getScoreboard().getTeam(name);
        assertEquals(java.util.Set.of("Ben"), team.getEntries());
        assertEquals(name + ": prefix \"Premium: \", colour GOLD", StandInServer.strip(((StandInScoreboard) clara.getScoreboard()).teamLine("Ben")));
        cmd(ben, "/glow");
        assertFalse(ben.isGlowing());
        assertTrue(lastMessage(ben).endsWith("Leuchteffekt deaktiviert."));
    }
}
