/*
 * Covers teleport requests, private messages, chat closing, mutes, bans and the Premium utility
 * commands. Tests seed ranks and existing mutes or bans through startWith, which writes config.yml
 * and starts the server. They then act as staff and plain players and check the last chat line,
 * positions, open menus, the kick text printed to output and the saved config. Expiries are
 * millisecond timestamps compared with the clock within 60,000 ms, and restarts show what survives
 * on disk.
 */
package com.tornerio.citybuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class StaffAndTeleportTest extends ServerTestBase {

    /**
     * One hour in milliseconds: 60 × 60 × 1,000.
     */
    static final long HOUR = 3_600_000L;

    /** Starts with players.<uuid>.rank from name/rank pairs, plus more YAML. */
    void startWith(String yaml, String... nameRank) throws Exception {
        // For example, ("", "Sam", "Supporter") gives "players:\n  <uuid>:\n    rank:
        // Supporter\n". The extra YAML follows, so it must open its own top-level section such as
        // "mutes:". An odd number of names throws at nameRank[i + 1].
        StringBuilder text = new StringBuilder("players:\n");
        for (int i = 0; i < nameRank.length; i += 2) {
            text.append("  ").append(id(nameRank[i])).append(":\n    rank: ").append(nameRank[i + 1]).append('\n');
        }
        writeConfig(text + yaml);
        start();
    }

    String entry(String name, long expiresAt, String extra) {
        // Builds one flow-map line keyed by the target's UUID, always naming the same staff
        // member. extra is pasted before the closing brace, so it must be empty or begin with ",
        // ".
        return "  " + id(name) + ": {targetName: " + name + ", staff: " + id("Mia") + ", staffName: Mia, expiresAt: "
                + expiresAt + extra + "}\n";
    }

    boolean chats(StandInPlayer player, String text) {
        // True when the chat event went through, false when the plug-in cancelled it.
        return !server.chat(player, text).isCancelled();
    }

    void assertCooldown(StandInPlayer player, String command) {
        String text = lastMessage(player);
        // The cooldown is 20 minutes. The pattern accepts "20m 0s" or 19 minutes and 50 to 59
        // seconds, so up to ten seconds may pass between use and check.
        assertTrue(text.matches("┃ CityBuild » Du kannst /" + command + " erst wieder in (20m 0s|19m 5\\ds) nutzen\\."), text);
    }

    double at(StandInPlayer player) {
        // Only x is compared, since the places used here differ in x.
        return player.getLocation().getX();
    }

    @Test
    void tpaAndTpahereMoveTheRightPlayer() {
        start();
        server.consoleCommand("/tpa Ben");
        assertTrue(output().contains("CONSOLE: Nur für Spieler!"));
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        // The target stands at 100.5, 65, 200.5, so a teleport there can be told apart from
        // staying at spawn.
        Location away = new Location(world("CityBuild"), 100.5, 65, 200.5);
        server.teleport(ben, away);

        cmd(anna, "/tpa Ben");
        assertEquals("┃ CityBuild » Du hast Ben eine TPA-Anfrage gesendet.", lastMessage(anna));
        assertTrue(received(ben, "Anna möchte sich zu dir teleportieren."));
        assertTrue(received(ben, "Nutze /tpaccept zum Annehmen oder /tpdeny zum Ablehnen."));
        cmd(ben, "/tpaccept");
        // With /tpa, the requester moves to the target.
        assertEquals(100.5, at(anna));
        assertEquals(200.5, anna.getLocation().getZ());
        assertTrue(received(anna, "Du wurdest zu Ben teleportiert."));

        // Spawn is at x 0.5, so both players at x 0.5 means the target came to the requester under
        // /tpahere.
        server.teleport(anna, world("CityBuild").getSpawnLocation());
        cmd(anna, "/tpahere Ben");
        assertTrue(received(ben, "Anna möchte, dass du dich zu ihm teleportierst."));
        cmd(ben, "/tpaccept");
        assertEquals(0.5, at(ben));
        assertEquals(0.5, at(anna));
        assertTrue(received(anna, "Ben hat deine Teleportanfrage angenommen."));

        server.teleport(ben, away);
        cmd(anna, "/tpa Ben");
        // A denied request is used up, so a later accept finds nothing open.
        cmd(ben, "/tpdeny");
        assertEquals("┃ CityBuild » Ben hat deine Teleportanfrage abgelehnt.", lastMessage(anna));
        assertEquals(0.5, at(anna));
        cmd(ben, "/tpaccept");
        assertEquals("┃ CityBuild » Du hast keine offene Teleportanfrage.", lastMessage(ben));
    }

    @Test
    void tpaRefusesSelfOfflineSwitchedOffAndGoneRequester() {
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        cmd(anna, "/tpa");
        assertEquals("┃ CityBuild » Verwendung: /tpa <Spieler>", lastMessage(anna));
        cmd(anna, "/tpahere Anna");
        assertEquals("┃ CityBuild » Du kannst dir selbst keine Teleportanfrage senden.", lastMessage(anna));
        cmd(anna, "/tpa Zoe");
        assertEquals("┃ CityBuild » Der Spieler wurde nicht gefunden oder ist nicht online.", lastMessage(anna));

        // The toggle is saved as tpa_enabled. While it is off, the sender is refused, so nothing
        // is pending for the target.
        cmd(ben, "/tpatoggle");
        assertEquals("┃ CityBuild » Teleportanfragen sind jetzt deaktiviert.", lastMessage(ben));
        assertFalse(savedConfig().getBoolean("players." + ben.getUniqueId() + ".tpa_enabled"));
        cmd(anna, "/tpa Ben");
        assertEquals("┃ CityBuild » Ben hat Teleportanfragen deaktiviert.", lastMessage(anna));
        cmd(ben, "/tpdeny");
        assertEquals("┃ CityBuild » Du hast keine offene Teleportanfrage.", lastMessage(ben));

        cmd(ben, "/tpatoggle");
        assertEquals("┃ CityBuild » Teleportanfragen sind jetzt aktiviert.", lastMessage(ben));
        cmd(anna, "/tpa Ben");
        // The requester leaves before the accept, which then reports him offline instead of
        // teleporting.
        server.quit(anna);
        cmd(ben, "/tpaccept");
        assertEquals("┃ CityBuild » Der Spieler ist nicht mehr online.", lastMessage(ben));
    }

    @Test
    void msgReachesBothSidesAndReplyAnswersTheLastPartner() {
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        StandInPlayer cara = join("Cara");
        cmd(anna, "/msg Ben hallo du da");
        assertEquals("[MSG ] Du → Ben » hallo du da", lastMessage(anna));
        assertEquals("[MSG ] Anna → Du » hallo du da", lastMessage(ben));
        // /r answers the last partner. Once the third player writes, the reply goes to her, and
        // the first player's last line stays the earlier reply.
        cmd(ben, "/r na klar");
        assertEquals("[MSG ] Ben → Du » na klar", lastMessage(anna));
        cmd(cara, "/msg Ben hi");
        cmd(ben, "/r hey Cara");
        assertEquals("[MSG ] Ben → Du » hey Cara", lastMessage(cara));
        assertEquals("[MSG ] Ben → Du » na klar", lastMessage(anna));
    }

    @Test
    void msgAndReplyRefusals() {
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        cmd(anna, "/r hallo");
        assertEquals("┃ CityBuild » Du hast noch mit niemandem geschrieben.", lastMessage(anna));
        cmd(anna, "/msg Anna hallo");
        assertEquals("┃ CityBuild » Du kannst dir nicht selbst schreiben.", lastMessage(anna));
        cmd(anna, "/msg Zoe hallo");
        assertEquals("┃ CityBuild » Der Spieler wurde nicht gefunden oder ist nicht online.", lastMessage(anna));
        cmd(anna, "/msg Ben");
        assertEquals("┃ CityBuild » Verwendung: /msg <Spieler> <Nachricht>", lastMessage(anna));

        cmd(ben, "/msgtoggle");
        assertEquals("┃ CityBuild » Private Nachrichten sind jetzt deaktiviert.", lastMessage(ben));
        cmd(anna, "/msg Ben hallo");
        assertEquals("┃ CityBuild » Ben hat private Nachrichten deaktiviert.", lastMessage(anna));
        // Nothing reaches the second player while his messages are off.
        assertFalse(received(ben, "hallo"));
        cmd(ben, "/msgtoggle");
        cmd(anna, "/msg Ben hallo");
        // After a sent message /r knows the partner, so with no text only the usage line comes
        // back.
        cmd(anna, "/r");
        assertEquals("┃ CityBuild » Verwendung: /r <Nachricht>", lastMessage(anna));
        server.quit(ben);
        cmd(anna, "/r hallo");
        assertEquals("┃ CityBuild » Der letzte Gesprächspartner ist nicht online.", lastMessage(anna));
    }

    @Test
    void closedChatStopsChatMsgAndHandelschatAndStaysClosedAfterRestart() throws Exception {
        // Only the first player holds Supporter, the lowest rank that may close the chat.
        startWith("", "Sam", "Supporter");
        StandInPlayer sam = join("Sam");
        StandInPlayer ben = join("Ben");
        cmd(ben, "/chat close");
        assertEquals("┃ CityBuild » Dazu hast du keine Berechtigung. Ab Supporter verfügbar.", lastMessage(ben));
        // Only "open" and "close" are accepted, so "zu" gets the usage line.
        cmd(sam, "/chat zu");
        assertEquals("┃ CityBuild » Verwendung: /chat open oder /chat close", lastMessage(sam));
        cmd(sam, "/chat close");
        assertEquals("┃ Chat » GESCHLOSSEN von Sam.", lastMessage(ben));
        assertEquals("┃ Chat » GESCHLOSSEN von Sam.", lastMessage(sam));

        // A closed chat cancels normal chat, and /msg and /handelschat each answer with their own
        // reason.
        assertFalse(chats(ben, "hallo"));
        assertEquals("┃ CityBuild » Der Chat ist aktuell geschlossen.", lastMessage(ben));
        cmd(ben, "/msg Sam hallo");
        assertEquals("┃ CityBuild » Der Chat ist aktuell geschlossen. Auch /msg und /r sind deaktiviert.", lastMessage(ben));
        cmd(ben, "/handelschat Verkaufe Dirt");
        assertEquals("┃ CityBuild » Der Chat ist aktuell geschlossen. Auch der Handelschat ist deaktiviert.", lastMessage(ben));
        assertFalse(received(sam, "Dirt"));

        // The closed state is saved and reloaded, so chat stays blocked after the restart until a
        // staff member opens it.
        restart();
        ben = join("Ben");
        sam = join("Sam");
        assertFalse(chats(ben, "hallo"));
        cmd(sam, "/chat open");
        assertEquals("┃ Chat » GEÖFFNET von Sam.", lastMessage(ben));
        assertTrue(chats(ben, "hallo"));
        assertEquals("[Spieler] ┃ Ben » hallo", lastMessage(sam));
    }

    @Test
    void muteStopsChatMsgAndHandelschatUntilAModeratorUnmutes() throws Exception {
        startWith("", "Sam", "Supporter", "Mo", "Moderator");
        StandInPlayer sam = join("Sam");
        StandInPlayer mo = join("Mo");
        StandInPlayer ben = join("Ben");
        cmd(ben, "/mute Sam 5h");
        assertEquals("┃ CityBuild » Dazu hast du keine Berechtigung. Ab Supporter verfügbar.", lastMessage(ben));
        // "3d" is not an accepted duration, and the last line lists the formats 5h and 1w.
        cmd(sam, "/mute Ben 3d");
        assertEquals("» 5h = 5 Stunden ┃ 1w = 1 Woche", lastMessage(sam));
        cmd(sam, "/mute Sam 5h");
        assertEquals("┃ CityBuild » Du kannst dich nicht selbst muten.", lastMessage(sam));

        cmd(sam, "/mute Ben 1w");
        // 1w is 168 hours from now, checked to within a minute.
        assertEquals(System.currentTimeMillis() + 168 * HOUR, savedConfig().getLong("mutes." + ben.getUniqueId() + ".expiresAt"), 60_000);
        // A second mute replaces the first: the expiry falls from a week to 5 hours.
        cmd(sam, "/mute Ben 5h");
        assertEquals("┃ CityBuild » Ben wurde für 5 Stunden gemutet.", lastMessage(sam));
        assertEquals("┃ MUTE » Du wurdest von Sam für 5 Stunden gemutet.", lastMessage(ben));
        assertEquals(System.currentTimeMillis() + 5 * HOUR, savedConfig().getLong("mutes." + ben.getUniqueId() + ".expiresAt"), 60_000);

        assertFalse(chats(ben, "hallo"));
        assertEquals("┃ CityBuild » Du bist aktuell gemutet und kannst nicht in den Chat schreiben.", lastMessage(ben));
        cmd(ben, "/msg Sam hallo");
        assertEquals("┃ CityBuild » Du bist aktuell gemutet und kannst keine privaten Nachrichten senden.", lastMessage(ben));
        cmd(ben, "/handelschat Verkaufe Dirt");
        assertEquals("┃ CityBuild » Du bist aktuell gemutet und kannst nicht in den Handelschat schreiben.", lastMessage(ben));
        assertFalse(received(sam, "hallo") || received(sam, "Dirt"));

        // Unmuting needs Moderator, so the Supporter who muted cannot undo it.
        cmd(sam, "/unmute Ben");
        assertEquals("┃ CityBuild » Dazu hast du keine Berechtigung. Ab Moderator verfügbar.", lastMessage(sam));
        cmd(mo, "/unmute Ben");
        assertEquals("┃ CityBuild » Ben wurde erfolgreich entmutet.", lastMessage(mo));
        assertEquals("┃ UNMUTE » Du wurdest von Mo entmutet.", lastMessage(ben));
        // Unmute removes the whole entry under mutes.
        assertFalse(savedConfig().contains("mutes." + ben.getUniqueId()));
        assertTrue(chats(ben, "hallo"));
        cmd(ben, "/handelschat Verkaufe Dirt");
        assertEquals("Handelschat » [Spieler] Ben » Verkaufe Dirt", lastMessage(sam));
        cmd(mo, "/unmute Ben");
        assertEquals("┃ CityBuild » Ben ist aktuell nicht gemutet.", lastMessage(mo));
    }

    @Test
    void mutesAndBansFromTheSavedConfigEndAfterTheirTime() throws Exception {
        // Entries one second in the past count as ended on load, and those an hour ahead still
        // apply.
        long past = System.currentTimeMillis() - 1000;
        long future = System.currentTimeMillis() + HOUR;
        String ban = ", staffRank: Admin, duration: für ein Jahr";
        // The last ban has expiresAt 0 with duration Permanent, so it never ends. It has no
        // staffRank, and its kick text shows Moderator.
        startWith("mutes:\n" + entry("Dora", past, "") + entry("Emil", future, "")
                + "bans:\n" + entry("Ben", past, ban) + entry("Cara", future, ban) + entry("Finn", 0, ", duration: Permanent"));
        StandInPlayer dora = join("Dora");
        StandInPlayer emil = join("Emil");
        assertTrue(chats(dora, "hallo"));
        assertFalse(chats(emil, "hallo"));
        assertNotNull(join("Ben"));
        // join returns null when the login is refused, and the kick text is printed to output
        // under the player's name.
        assertNull(join("Cara"));
        assertTrue(output().contains("Cara [kick] "));
        assertTrue(output().contains("Gebannt von: Admin: Mia\nDauer: für ein Jahr"));
        assertNull(join("Finn"));
        assertTrue(output().contains("Gebannt von: Moderator: Mia\nDauer: Permanent"));

        server.stop();
        // Stopping saves the config, which drops the ended mute and ban and keeps the active and
        // permanent ones.
        assertEquals(java.util.Set.of(id("Emil")), savedConfig().getConfigurationSection("mutes").getKeys(false));
        assertEquals(java.util.Set.of(id("Cara"), id("Finn")),
                savedConfig().getConfigurationSection("bans").getKeys(false));
    }

    @Test
    void banMenuWeekKicksTellsEveryoneRefusesLoginUntilUnban() throws Exception {
        startWith("", "Mia", "Moderator");
        StandInPlayer mia = join("Mia");
        StandInPlayer ben = join("Ben");
        StandInPlayer cara = join("Cara");
        cmd(mia, "/ban Ben");
        assertEquals("✦ Ban-Menü ✦", openTitle(mia));
        var menu = mia.openView().getTopInventory();
        // The slots are 11 (barrier) for a permanent ban, 13 and 15 (clocks) for a week and a
        // year, and 22 (arrow) to close without banning, as the tests below click them.
        assertEquals(Material.BARRIER, menu.getItem(11).getType());
        assertEquals(Material.CLOCK, menu.getItem(13).getType());
        assertEquals(Material.CLOCK, menu.getItem(15).getType());
        assertEquals(Material.ARROW, menu.getItem(22).getType());
        server.click(mia, 13, false);

        assertFalse(ben.isOnline());
        assertTrue(output().contains("Ben [kick] "));
        assertTrue(output().contains("SERVER-BANN"));
        assertTrue(output().contains("Du wurdest vom Server gebannt.\nGebannt von: Moderator: Mia\nDauer: für eine Woche"));
        assertEquals("┃ BAN » Ben wurde von Mia für eine Woche gebannt.", lastMessage(cara));
        assertEquals("┃ BAN » Ben wurde von Mia für eine Woche gebannt.", lastMessage(mia));
        assertNull(mia.openView());
        // A week is 168 hours.
        assertEquals(System.currentTimeMillis() + 168 * HOUR, savedConfig().getLong("bans." + ben.getUniqueId() + ".expiresAt"), 60_000);

        // Splitting on the kick text gives one more piece than there are kicks, so a refused join
        // must raise the count by exactly one.
        int kicks = output().split("Ben \\[kick\\]").length;
        assertNull(join("Ben"));
        assertEquals(kicks + 1, output().split("Ben \\[kick\\]").length);
        cmd(mia, "/unban Ben");
        assertEquals("┃ CityBuild » Ben wurde erfolgreich entbannt.", lastMessage(mia));
        assertNotNull(join("Ben"));
        cmd(mia, "/unban Ben");
        assertEquals("┃ CityBuild » Ben ist aktuell nicht gebannt.", lastMessage(mia));
    }

    @Test
    void banMenuPermanentYearCancelAndRefusals() throws Exception {
        startWith("", "Ada", "Admin", "Sam", "Supporter");
        StandInPlayer ada = join("Ada");
        StandInPlayer sam = join("Sam");
        StandInPlayer ben = join("Ben");
        cmd(sam, "/ban Ben");
        assertEquals("┃ CityBuild » Dazu hast du keine Berechtigung. Ab Moderator verfügbar.", lastMessage(sam));
        cmd(sam, "/unban Ben");
        assertEquals("┃ CityBuild » Dazu hast du keine Berechtigung. Ab Moderator verfügbar.", lastMessage(sam));
        cmd(ada, "/ban Ada");
        assertEquals("┃ CityBuild » Du kannst dich nicht selbst bannen.", lastMessage(ada));

        cmd(ada, "/ban Sam");
        server.click(ada, 27 + 11, false); // her own inventory's slot 11 bans nobody
        assertTrue(sam.isOnline());
        // The arrow closes the menu, and nobody is banned.
        server.click(ada, 22, false);
        assertNull(ada.openView());
        assertTrue(sam.isOnline());

        cmd(ada, "/ban Cara");
        server.click(ada, 15, false);
        // A year is 365 × 24 = 8,760 hours.
        assertEquals(System.currentTimeMillis() + 365 * 24 * HOUR, savedConfig().getLong("bans." + id("Cara") + ".expiresAt"), 60_000);
        cmd(ada, "/ban Ben");
        server.click(ada, 11, false);
        assertFalse(ben.isOnline());
        assertTrue(savedConfig().contains("bans." + ben.getUniqueId() + ".expiresAt"));
        // A permanent ban is stored with expiresAt 0.
        assertEquals(0L, savedConfig().getLong("bans." + ben.getUniqueId() + ".expiresAt"));

        // After the restart, the permanent and the year ban are enforced from disk, while the
        // unbanned Supporter can still join.
        restart();
        assertNull(join("Ben"));
        assertTrue(output().contains("Gebannt von: Admin: Ada\nDauer: Permanent"));
        assertNull(join("Cara"));
        assertTrue(output().contains("Dauer: für ein Jahr"));
        assertNotNull(join("Sam"));
    }

    @Test
    void signFeedAnvilWorkbenchAndEnderChestForPremiumOnly() throws Exception {
        startWith("", "Pia", "Premium");
        StandInPlayer ben = join("Ben");
        // Each command is refused for a Spieler with a message naming Premium, and no menu opens.
        for (String line : new String[] {"/sign", "/feed", "/repair", "/anvil", "/wb", "/ec"}) {
            cmd(ben, line);
            assertTrue(lastMessage(ben).contains("ab dem Rang Premium"), line + ": " + lastMessage(ben));
            assertNull(ben.openView(), line);
        }

        StandInPlayer pia = join("Pia");
        cmd(pia, "/sign");
        assertEquals("┃ CityBuild » Du musst ein Item in der Hand halten.", lastMessage(pia));
        server.give(pia, Material.DIAMOND_SWORD, 1);
        cmd(pia, "/sign");
        assertEquals("┃ CityBuild » Dein Item wurde erfolgreich signiert.", lastMessage(pia));
        ItemStack sword = pia.getInventory().getItemInMainHand();
        // The signature is the third lore line, index 2, and keeps its colour codes.
        assertEquals("§7Signiert von§8: §dPia", sword.getItemMeta().getLore().get(2));
        cmd(pia, "/sign");
        assertCooldown(pia, "sign");

        pia.setFoodLevel(3);
        cmd(pia, "/feed");
        // Feed fills both food and saturation to 20.
        assertEquals(20, pia.foodLevel());
        assertEquals(20f, pia.saturation());
        pia.setFoodLevel(3);
        cmd(pia, "/feed");
        // On cooldown, the food level stays at 3.
        assertEquals(3, pia.foodLevel());
        assertCooldown(pia, "feed");

        cmd(pia, "/anvil");
        assertEquals("Repair", openTitle(pia));
        cmd(pia, "/anvil");
        assertCooldown(pia, "anvil");
        cmd(pia, "/wb");
        assertEquals("Crafting", openTitle(pia));
        cmd(pia, "/ec");
        // The open view's top inventory is the player's own ender chest.
        assertEquals(pia.getEnderChest(), pia.openView().getTopInventory());

        // Operator status unlocks /wb for a player without Premium.
        server.op("Ben");
        cmd(ben, "/wb");
        assertEquals("Crafting", openTitle(ben));
    }

    @Test
    void repairResetsDamageAndRefusesWhatNeedsNoRepair() throws Exception {
        startWith("", "Pia", "Premium");
        StandInPlayer pia = join("Pia");
        cmd(pia, "/repair");
        assertEquals("┃ CityBuild » Du musst ein Item in der Hand halten.", lastMessage(pia));
        server.give(pia, Material.DIRT, 1);
        cmd(pia, "/repair");
        // Dirt has no durability, so it cannot be repaired.
        assertEquals("┃ CityBuild » Dieses Item kann nicht repariert werden.", lastMessage(pia));
        server.give(pia, Material.DIAMOND_PICKAXE, 1);
        cmd(pia, "/repair");
        // A pickaxe with no damage is refused as not needing repair.
        assertEquals("┃ CityBuild » Dieses Item muss nicht repariert werden.", lastMessage(pia));
        ItemStack pick = pia.getInventory().getItemInMainHand();
        ItemMeta meta = pick.getItemMeta();
        ((Damageable) meta).setDamage(700);
        // With damage 700 and unbreakable set, the unbreakable answer comes before any repair.
        meta.setUnbreakable(true);
        pick.setItemMeta(meta);
        cmd(pia, "/repair");
        assertEquals("┃ CityBuild » Dieses Item ist unzerstörbar.", lastMessage(pia));
        meta.setUnbreakable(false);
        pick.setItemMeta(meta);

        // /reparieren reaches the same repair and sets damage back to 0, starting a 20-minute
        // cooldown.
        cmd(pia, "/reparieren");
        assertEquals("┃ CityBuild » Dein Item wurde repariert. Cooldown: 20 Minuten.", lastMessage(pia));
        assertEquals(0, ((Damageable) pia.getInventory().getItemInMainHand().getItemMeta()).getDamage());
        ((Damageable) meta).setDamage(100);
        // The same meta is reused with damage 100, so the refused repair within the cooldown must
        // leave that damage in place.
        pick.setItemMeta(meta);
        cmd(pia, "/repair");
        assertCooldown(pia, "repair");
        assertEquals(100, ((Damageable) pick.getItemMeta()).getDamage());
    }

    @Test
    void farbcodesOpensTheColourCodeBook() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/farbcodes");
        // The colour-code book prints a page of colours, then a page of formatting codes.
        assertTrue(output().contains("Anna [book]\n  page 1: Farbcodes\n\nFarben:\n&0 Schwarz\n"), output());
        assertTrue(output().contains("  page 2: Formatierung\n\n&k HACKER\n&l Fett\n"));
    }
}
