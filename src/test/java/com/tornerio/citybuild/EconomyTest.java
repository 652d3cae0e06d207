/*
 * Exercises the economy side of the plugin on a simulated server: starting coins, /pay, the
 * auction house, the rank shop, premium expiry and what survives a restart. Tests seed players
 * through a players section built with player(). They then check chat, the tab name, the
 * scoreboard sidebar and the overhead name stands, and finally the config saved on stop or
 * restart. Amounts are typed and shown German style, with a comma for decimals and dots for
 * thousands, while the saved config holds plain doubles. Menu clicks use slot numbers of the open
 * view; numbers past the top inventory reach the player's own inventory.
 */
package com.tornerio.citybuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.StandInEntity;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

class EconomyTest extends ServerTestBase {

    /**
     * One day in milliseconds, used to build premium expiries.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** A players.<uuid> entry of the config, one "key: value" per line. */
    static String player(String name, String... entries) {
        // Indents each entry under the uuid key; an entry carrying its own newline and a deeper
        // indent, like crate_keys, nests a map.
        return "  " + id(name) + ":\n    " + String.join("\n    ", entries) + "\n";
    }

    /**
     * The colour-stripped player list name, for example "[Spieler] Anna".
     */
    static String tab(StandInPlayer p) {
        return StandInServer.strip(p.playerListName());
    }

    static List<String> sidebar(StandInPlayer p) {
        // Reads the simulated scoreboard's sidebar lines in display order; index 4 is the balance
        // line.
        return ((org.bukkit.standin.StandInScoreboard) p.getScoreboard()).sidebarLines().stream().map(StandInServer::strip).toList();
    }

    /** The names of the overhead stands in the player's world, sorted. */
    static List<String> standNames(StandInPlayer p) {
        // Players without a title show up as empty names, one stand per online player.
        return p.getWorld().getEntities().stream().filter(e -> e instanceof StandInEntity.Stand)
                .map(e -> StandInServer.strip(((StandInEntity.Stand) e).getCustomName())).sorted().toList();
    }

    static ItemStack slot(StandInPlayer p, int slot) {
        return p.openView().getTopInventory().getItem(slot);
    }

    static String lore(ItemStack item) {
        return StandInServer.strip(String.join(" | ", item.getItemMeta().getLore()));
    }

    /** A plain stack of that type and amount (no name or lore). */
    static void assertItem(Material type, int amount, ItemStack item) {
        // isSimilar ignores the amount, so the amount is compared separately.
        assertTrue(new ItemStack(type).isSimilar(item) && item.getAmount() == amount, String.valueOf(item));
    }

    String saved(String name, String key) {
        // Returns the value as a string from the saved config, or null when the key is absent, as
        // the premium_expire check relies on.
        return savedConfig().getString("players." + id(name) + "." + key);
    }

    @Test
    void joinSetsUpCoinsRankTabSidebarAndATitleStandThatFollows() throws Exception {
        // A fishing booster with 90 seconds left, which the sidebar shows as 2m.
        writeConfig("active_boosters:\n  fishing: " + (System.currentTimeMillis() + 90_000) + "\n");
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        // The starting-balance message must arrive exactly once.
        assertEquals(1, anna.messages().stream().filter(m -> m.contains("Startguthaben in Höhe von 200,00 Coins")).count());
        assertEquals("[Spieler] Anna", tab(anna));
        assertEquals(List.of("CITYBUILD", "--------------------", "Spieler » Anna", "Rang » [Spieler]",
                "Guthaben » 200,00 Coins", "🎣 Fischer Booster » 2m", "-------------------- "), sidebar(anna));

        // Two joined players without titles give two stands with empty names.
        assertEquals(List.of("", ""), standNames(anna));
        // After the walk, a stand follows within two ticks, placed two blocks above the new
        // position.
        server.walk(anna, 10.5, 65, 12.5);
        server.tick(2);
        assertTrue(anna.getWorld().getEntities().stream().anyMatch(e -> e instanceof StandInEntity.Stand
                && e.getLocation().getX() == 10.5 && e.getLocation().getY() == 67 && e.getLocation().getZ() == 12.5));

        // The sidebar is not redrawn at once; it shows the new balance only after 20 ticks.
        cmd(anna, "/pay Ben 50");
        assertEquals("Guthaben » 200,00 Coins", sidebar(ben).get(4));
        server.tick(20);
        assertEquals("Guthaben » 250,00 Coins", sidebar(ben).get(4));

        StandInPlayer clara = join("Clara");
        // A third join adds a stand and quitting removes it; quitting also saves the newcomer's
        // default coins and rank.
        assertEquals(3, standNames(anna).size());
        server.quit(clara);
        assertEquals(2, standNames(anna).size());
        assertEquals("200.0", saved("Clara", "coins"));
        assertEquals("Spieler", saved("Clara", "rank"));
    }

    @Test
    void payMovesRoundedCentsAndTellsBothSides() {
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        // 12,346 is rounded to cents, 12.35, for both the transfer and the messages: 200 − 12.35 =
        // 187.65 and 200 + 12.35 = 212.35.
        cmd(anna, "/pay Ben 12,346");
        assertTrue(received(anna, "Du hast Ben 12,35 Coins gesendet."));
        assertTrue(received(ben, "Anna hat dir 12,35 Coins gesendet."));
        assertEquals(187.65, savedConfig().getDouble("players." + id("Anna") + ".coins"), 1e-9);
        assertEquals(212.35, savedConfig().getDouble("players." + id("Ben") + ".coins"), 1e-9);
    }

    @Test
    void payRefusesSelfUnknownOfflineBadAndTooLargeAmounts() {
        start();
        StandInPlayer anna = join("Anna");
        join("Ben");
        // Clara joins and quits so that she is known to the server but offline.
        server.quit(join("Clara"));
        // Each command with the expected end of its refusal. NaN counts as not greater than zero,
        // and 200,01 is one cent over the balance.
        String[][] cases = {
            {"/pay Ben", "Verwendung: /pay <Spieler> <Betrag>"},
            {"/pay Anna 5", "Du kannst dir selbst keine Coins senden."},
            {"/pay Nobody 5", "Der Spieler wurde nicht gefunden oder ist nicht online."},
            {"/pay Clara 5", "Der Spieler wurde nicht gefunden oder ist nicht online."},
            {"/pay Ben zehn", "Bitte gib einen gültigen Betrag an."},
            {"/pay Ben 0", "Der Betrag muss größer als 0 sein."},
            {"/pay Ben NaN", "Der Betrag muss größer als 0 sein."},
            {"/pay Ben 200,01", "Du hast nicht genug Coins."},
        };
        for (String[] c : cases) {
            cmd(anna, c[0]);
            assertTrue(lastMessage(anna).endsWith(c[1]), c[0] + ": " + lastMessage(anna));
        }
        // Stopping saves everyone, and no balance has moved from the 200 start.
        server.stop();
        assertEquals("200.0", saved("Anna", "coins"));
        assertEquals("200.0", saved("Ben", "coins"));
        assertEquals("200.0", saved("Clara", "coins"));
    }

    @Test
    void auctionListsTheHandItemAndAnotherPlayerBuysIt() {
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        server.give(anna, Material.DIAMOND, 3);
        // The command lists the whole main-hand stack, here three diamonds, and saves it as
        // listing 0.
        cmd(anna, "/ah create 150");
        assertTrue(received(anna, "Du hast dein Item erfolgreich für 150,00 Coins in die Auktion gestellt!"));
        assertEquals(Material.AIR, anna.getInventory().getItemInMainHand().getType());
        assertTrue(savedConfig().contains("auctionhouse.0.item"));

        cmd(ben, "/auktion");
        assertEquals("» Auktionshaus (Seite 1)", openTitle(ben));
        assertEquals(Material.DIAMOND, slot(ben, 0).getType());
        assertEquals(3, slot(ben, 0).getAmount());
        assertEquals(" | » Verkäufer: Anna | » Preis: 150,00 Coins |  | [Linksklick] Item kaufen", lore(slot(ben, 0)));

        server.click(ben, 0, false);
        assertTrue(received(ben, "Du hast das Item für 150,00 Coins gekauft!"));
        assertTrue(received(anna, "Dein Item wurde von Ben für 150,00 Coins gekauft!"));
        assertItem(Material.DIAMOND, 3, ben.getInventory().getItemInMainHand());
        // The bought listing disappears from the open menu at once, and the buyer's 200 drops to
        // 50.
        assertNull(slot(ben, 0));
        assertEquals("50.0", saved("Ben", "coins"));

        // A second listing for 100 is taken back with a right click while all 36 inventory slots
        // are full.
        server.give(anna, Material.EMERALD, 1);
        cmd(anna, "/ah create 100");
        for (int i = 0; i < 36; i++) {
            anna.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        }
        cmd(anna, "/ah");
        server.click(anna, 0, true);
        // Her inventory is full, so the emerald she takes back lands at her feet.
        assertTrue(anna.getWorld().getEntities().stream().anyMatch(e -> e instanceof Item i && i.getItemStack().getType() == Material.EMERALD));
        server.stop();
        // Anna has 200 plus 150 from the sale, 350; the take-back costs nothing, and no listing
        // remains saved under key 0.
        assertEquals("350.0", saved("Anna", "coins"));
        assertEquals("50.0", saved("Ben", "coins"));
        assertFalse(savedConfig().contains("auctionhouse.0"));
    }

    @Test
    void auctionPageButtonsReachAndSellTheListingsAfterThe45th() throws Exception {
        // Supporter rank lets Anna hold 46 listings at once.
        writeConfig("players:\n" + player("Anna", "rank: Supporter"));
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        // 45 dirt fill page one's listing slots, so the diamond becomes the first listing on page
        // two.
        for (int i = 0; i < 46; i++) {
            server.give(anna, i < 45 ? Material.DIRT : Material.DIAMOND, 1);
            cmd(anna, "/ah create 100");
        }
        cmd(ben, "/ah");
        // Slot 53 is the next-page button and 45 the previous-page button; on the last page, 53
        // holds a plain filler pane.
        server.click(ben, 53, false);
        assertEquals("» Auktionshaus (Seite 2)", openTitle(ben));
        assertEquals(Material.DIAMOND, slot(ben, 0).getType());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, slot(ben, 53).getType());
        server.click(ben, 45, false);
        assertEquals("» Auktionshaus (Seite 1)", openTitle(ben));
        server.click(ben, 53, false);
        server.click(ben, 0, false);
        assertItem(Material.DIAMOND, 1, ben.getInventory().getItemInMainHand());
    }

    @Test
    void setrangKeepsTheSetRankPastAnOldPremiumEnd() throws Exception {
        // Premium whose end passed a second ago; the expired-premium test shows a tick would
        // otherwise demote her with a message.
        writeConfig("players:\n" + player("Anna", "rank: Premium", "premium_expire: " + (System.currentTimeMillis() - 1000)));
        start();
        StandInPlayer anna = join("Anna");
        server.op("Ben");
        cmd(join("Ben"), "/setrang Anna Admin");
        assertEquals("Admin", saved("Anna", "rank"));
        // After a tick the expiry check has run but leaves the Admin rank alone.
        server.tick(1);
        assertFalse(received(anna, "abgelaufen"));
        assertEquals("[Admin] Anna", tab(anna));
    }

    @Test
    void auctionCreateNeedsAnItemAValidPriceOfAtLeast100AndKeepsTheRankLimit() throws Exception {
        writeConfig("players:\n" + player("Ben", "rank: Premium") + player("Clara", "rank: Supporter"));
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/ah create 150");
        assertTrue(lastMessage(anna).endsWith("Du musst ein Item in der Hand halten, um es zu verkaufen!"));
        server.give(anna, Material.DIRT, 1);
        // 99,99 is under the minimum, a word is not a number, and NaN fails the minimum check
        // rather than the number check.
        cmd(anna, "/ah create 99,99");
        assertTrue(lastMessage(anna).endsWith("Der Mindestpreis für eine Auktion beträgt 100,00 Coins!"));
        cmd(anna, "/ah create viel");
        assertTrue(lastMessage(anna).endsWith("Bitte gib einen gültigen Preis an!"));
        cmd(anna, "/ah create NaN");
        assertTrue(lastMessage(anna).endsWith("Der Mindestpreis für eine Auktion beträgt 100,00 Coins!"));
        // Without a price the command only opens the auction house, and the item stays in hand.
        cmd(anna, "/ah create");
        assertEquals("» Auktionshaus (Seite 1)", openTitle(anna));
        assertEquals(Material.DIRT, anna.getInventory().getItemInMainHand().getType());

        // Each player tries one listing more than the limit: a Spieler 5, a Premium 10. The
        // Supporter tries 13 and gets no refusal.
        Object[][] limits = {{anna, 5, "Du kannst als Spieler maximal 5 Items gleichzeitig im Auktionshaus haben."},
            {join("Ben"), 10, "Du kannst als Premium maximal 10 Items gleichzeitig im Auktionshaus haben."},
            {join("Clara"), 12, null}};
        for (Object[] limit : limits) {
            StandInPlayer p = (StandInPlayer) limit[0];
            for (int i = 0; i <= (int) limit[1]; i++) {
                server.give(p, Material.DIRT, 1);
                cmd(p, "/ah create 100,5");
            }
            String refusal = (String) limit[2];
            // After a refusal the last item stays in hand; otherwise the hand is empty.
            assertEquals(refusal != null, lastMessage(p).endsWith(String.valueOf(refusal)), lastMessage(p));
            assertEquals(refusal != null, p.getInventory().getItemInMainHand().getType() == Material.DIRT);
        }
        server.stop();
        // Saved listings: 5 + 10 + 13 = 28, and the 100,5 price is stored as 100.5.
        assertEquals(5 + 10 + 13, savedConfig().getConfigurationSection("auctionhouse").getKeys(false).size());
        assertEquals(100.5, savedConfig().getDouble("auctionhouse.0.price"));
    }

    @Test
    void auctionClicksTakeBackOnlyOwnListingsAndBuyOnlyWithEnoughCoins() {
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        server.give(anna, Material.EMERALD, 1);
        cmd(anna, "/ah create 500");
        server.give(anna, Material.GOLD_INGOT, 2);
        cmd(anna, "/ah create 100");

        cmd(ben, "/ah");
        // Ben's 200 coins are too few for the 500 emerald, and his right click on another player's
        // listing takes nothing.
        server.click(ben, 0, false);
        assertTrue(lastMessage(ben).endsWith("Dazu hast du nicht genug Coins!"));
        server.click(ben, 1, true);
        assertEquals(Material.AIR, ben.getInventory().getItemInMainHand().getType());
        assertEquals(Material.GOLD_INGOT, slot(ben, 1).getType());
        // A click on his own inventory's slot 1, below the menu, buys nothing.
        ben.getInventory().setItem(1, new ItemStack(Material.DIRT));
        server.click(ben, 54 + 1, false);
        assertEquals(Material.GOLD_INGOT, slot(ben, 1).getType());

        cmd(anna, "/ah");
        // On the seller's own listing, the lore offers take-back instead of buying.
        assertTrue(lore(slot(anna, 0)).endsWith("[Rechtsklick] Item zurücknehmen"));
        server.click(anna, 0, false);
        assertTrue(lastMessage(anna).endsWith("Du kannst dein eigenes Item nicht kaufen! Nutze einen Rechtsklick zum Herausnehmen."));
        server.click(anna, 0, true);
        assertTrue(lastMessage(anna).endsWith("Du hast dein Item aus der Auktion zurückgenommen."));
        assertItem(Material.EMERALD, 1, anna.getInventory().getItemInMainHand());
        // After the take-back, the remaining listing moves up to slot 0.
        assertEquals(Material.GOLD_INGOT, slot(anna, 0).getType());
        assertNull(slot(anna, 1));
        server.stop();
        // None of these clicks moved any coins.
        assertEquals("200.0", saved("Ben", "coins"));
        assertEquals("200.0", saved("Anna", "coins"));
    }

    @Test
    void rankShopGivesTheTestRankOnceAndSellsPremiumForCoins() throws Exception {
        // Ben can exactly afford lifetime at 1,500,000, and Clara exactly 30 days at 200,000, so
        // both end at 0.
        writeConfig("players:\n" + player("Ben", "coins: 1500000.0") + player("Clara", "coins: 200000.0"));
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/rang");
        assertEquals("» Ränge & Premium Shop", openTitle(anna));
        assertEquals(Material.CLOCK, slot(anna, 11).getType());
        assertEquals(Material.GOLD_INGOT, slot(anna, 13).getType());
        assertEquals(Material.DIAMOND, slot(anna, 15).getType());
        server.click(anna, 13, false);
        assertTrue(lastMessage(anna).endsWith("Dazu hast du nicht genug Coins! (Benötigt: 200.000,00 Coins)"));
        server.click(anna, 15, false);
        assertTrue(lastMessage(anna).endsWith("Dazu hast du nicht genug Coins! (Benötigt: 1.500.000,00 Coins)"));
        assertEquals("[Spieler] Anna", tab(anna));

        // The free test rank closes the menu and makes her Premium; afterwards slot 11 is a
        // barrier that refuses.
        server.click(anna, 11, false);
        assertTrue(lastMessage(anna).endsWith("Du hast erfolgreich den kostenlosen 30-Tage Test-Premiumrang aktiviert!"));
        assertNull(anna.openView());
        assertEquals("[Premium] Anna", tab(anna));
        cmd(anna, "/rang");
        assertEquals(Material.BARRIER, slot(anna, 11).getType());
        server.click(anna, 11, false);
        assertTrue(lastMessage(anna).endsWith("Du hast den Test-Rang bereits einmalig genutzt!"));

        StandInPlayer ben = join("Ben");
        cmd(ben, "/rang");
        server.click(ben, 15, false);
        assertTrue(lastMessage(ben).endsWith("Du hast erfolgreich Lifetime-Premium gekauft!"));
        cmd(ben, "/rang");
        // A lifetime rank blocks the test rank.
        server.click(ben, 11, false);
        assertTrue(lastMessage(ben).endsWith("Du hast bereits einen dauerhaften Rang!"));
        StandInPlayer clara = join("Clara");
        cmd(clara, "/rang");
        server.click(clara, 27 + 13, false); // her own inventory's slot 13 buys nothing
        server.click(clara, 13, false);
        assertTrue(lastMessage(clara).endsWith("Du hast erfolgreich Premium für 30 Tage gekauft!"));
        assertEquals("[Premium] Clara", tab(clara));
        // Taken before stop; both timed premiums must end within a minute of thirty days from
        // here.
        long inThirtyDays = System.currentTimeMillis() + 30 * DAY;
        server.stop();

        YamlConfiguration saved = savedConfig();
        assertEquals("true", saved("Anna", "used_test"));
        assertEquals(inThirtyDays, saved.getLong("players." + id("Anna") + ".premium_expire"), 60_000);
        assertEquals(inThirtyDays, saved.getLong("players." + id("Clara") + ".premium_expire"), 60_000);
        // Lifetime premium saves no expiry.
        assertFalse(saved.contains("players." + id("Ben") + ".premium_expire"));
        assertEquals("0.0", saved("Ben", "coins"));
        assertEquals("0.0", saved("Clara", "coins"));
        for (String name : List.of("Anna", "Ben", "Clara")) {
            assertEquals("Premium", saved(name, "rank"));
        }
    }

    @Test
    void expiredPremiumFallsBackToSpielerAndLosesThePrincessTitle() throws Exception {
        long now = System.currentTimeMillis();
        // Anna's premium ended a second ago and she holds the princess title; Ben's runs one more
        // day with the prince title.
        writeConfig("players:\n" + player("Anna", "rank: Premium", "premium_expire: " + (now - 1000), "title: princess")
                + player("Ben", "rank: Premium", "premium_expire: " + (now + DAY), "title: prince"));
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        // Right after join both titles still show, because the expiry check runs on the next tick.
        assertEquals(List.of("Prince", "Princess"), standNames(anna));
        server.tick(1);
        assertTrue(lastMessage(anna).endsWith("Deine Premium-Testphase ist abgelaufen. Du bist nun wieder Spielerrang."));
        assertEquals("[Spieler] Anna", tab(anna));
        assertEquals(List.of("", "Prince"), standNames(anna));
        assertEquals("[Premium] Ben", tab(ben));
        assertFalse(received(ben, "abgelaufen"));
        server.stop();
        assertEquals("Spieler", saved("Anna", "rank"));
        // The demotion resets the title to none and removes the saved expiry.
        assertEquals("none", saved("Anna", "title"));
        assertNull(saved("Anna", "premium_expire"));
        assertEquals("prince", saved("Ben", "title"));
    }

    @Test
    void lifetimeAfterTimedPremiumAndAUsedCrateKeyAreNotBackAfterARestart() throws Exception {
        writeConfig("players:\n" + player("Anna", "coins: 1500000.0", "rank: Premium",
                "premium_expire: " + (System.currentTimeMillis() + DAY), "crate_keys:\n      beginner: 1"));
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/rang");
        server.click(anna, 15, false);
        cmd(anna, "/crate");
        assertTrue(lore(slot(anna, 11)).contains("Aktivierte Schlüssel: 1"));
        // Opening starts the animation and spends the key; the restart comes before the animation
        // ends.
        server.click(anna, 11, false);
        assertEquals("✦ Crate Animation ✦", openTitle(anna));
        restart();

        // Buying lifetime removed the timed expiry, and the key spent on the interrupted opening
        // is not given back.
        assertFalse(savedConfig().contains("players." + id("Anna") + ".premium_expire"));
        assertFalse(savedConfig().contains("players." + id("Anna") + ".crate_keys.beginner"));
        anna = join("Anna");
        // 101 ticks give any delayed rank check time to run, and she stays Premium.
        server.tick(101);
        assertEquals("[Premium] Anna", tab(anna));
        cmd(anna, "/crate");
        assertTrue(lore(slot(anna, 11)).contains("Aktivierte Schlüssel: 0"));
    }

    @Test
    void coinsRanksPremiumTestRankTitlesAndListingsSurviveARestart() {
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        cmd(anna, "/rang");
        // Anna takes the free test rank, picks the title in slot 14 and pays 20,5 to Ben, who then
        // lists four books.
        server.click(anna, 11, false);
        cmd(anna, "/titel");
        server.click(anna, 14, false);
        cmd(anna, "/pay Ben 20,5");
        server.give(ben, Material.BOOK, 4);
        cmd(ben, "/ah create 250");
        long expire = savedConfig().getLong("players." + id("Anna") + ".premium_expire");
        restart();

        anna = join("Anna");
        ben = join("Ben");
        // Players already known get no starting balance again.
        assertFalse(received(anna, "Startguthaben") || received(ben, "Startguthaben"));
        assertEquals("[Premium] Anna", tab(anna));
        // 179,50 = 200 − 20,50 and 220,50 = 200 + 20,50.
        assertEquals("Guthaben » 179,50 Coins", sidebar(anna).get(4));
        assertEquals("Guthaben » 220,50 Coins", sidebar(ben).get(4));
        assertEquals(List.of("", "Prince"), standNames(anna));
        cmd(anna, "/rang");
        assertEquals(Material.BARRIER, slot(anna, 11).getType());
        cmd(anna, "/ah");
        assertEquals(Material.BOOK, slot(anna, 0).getType());
        assertEquals(4, slot(anna, 0).getAmount());
        assertTrue(lore(slot(anna, 0)).contains("» Verkäufer: Ben | » Preis: 250,00 Coins"));
        server.stop();
        // The restart keeps the first test-rank expiry rather than granting a new thirty days.
        assertEquals(expire, savedConfig().getLong("players." + id("Anna") + ".premium_expire"));
    }
}
