/*
 * Drives the plugin through a simulated server to check boosters, crate keys and crate rewards end
 * to end. Each test writes a YAML config, built by the helpers here and those imported from
 * JobsTest. It then starts the server and joins players, and issues commands, menu clicks and
 * ticks. Results are read from messages, potion effects, inventories and the config saved back.
 * Timed features store absolute millisecond expiries based on the wall clock, so some tests sleep
 * real time before ticking to let an expiry pass. Because crate rewards are random,
 * openCratesUntil repeats whole openings until the wanted reward appears.
 */
package com.tornerio.citybuild;

import static com.tornerio.citybuild.JobsTest.count;
import static com.tornerio.citybuild.JobsTest.id;
import static com.tornerio.citybuild.JobsTest.items;
import static com.tornerio.citybuild.JobsTest.jobs;
import static com.tornerio.citybuild.JobsTest.withoutLuck;
import static org.bukkit.standin.StandInServer.strip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class BoosterAndCrateTest extends ServerTestBase {

    /**
     * Thirty minutes in milliseconds; the menu test expects a bought booster's saved expiry to lie
     * this far ahead of now.
     */
    static final long HALF_HOUR = 30 * 60 * 1000L;

    /**
     * Builds an active_boosters section from arguments given in type and offset pairs, adding each
     * offset to the current time; "mining", "-1000" writes an expiry one second in the past.
     */
    static String boosters(String... typeAndMsFromNow) {
        StringBuilder yaml = new StringBuilder("active_boosters:\n");
        for (int i = 0; i < typeAndMsFromNow.length; i += 2) {
            yaml.append("  ").append(typeAndMsFromNow[i]).append(": ")
                    .append(System.currentTimeMillis() + Long.parseLong(typeAndMsFromNow[i + 1])).append('\n');
        }
        return yaml.toString();
    }

    /**
     * Gives Anna 200 coins and n activated beginner keys; the crate_keys map is left open at the
     * end, so callers can append more key lines at the same indent, as the fly-pass test does.
     */
    static String beginnerKeys(int n) {
        return "players:\n  " + id("Anna") + ":\n    coins: 200.0\n    crate_keys:\n      beginner: " + n + "\n";
    }

    /**
     * Sorts the effect types so assertions can compare against a fixed list whatever order the
     * player holds them in.
     */
    static List<PotionEffectType> effects(StandInPlayer p) {
        return p.effects().stream().map(PotionEffect::getType).sorted().toList();
    }

    /**
     * Reads the balance from the config as saved, so it only sees amounts the plugin has already
     * written out.
     */
    double coins(StandInPlayer p) {
        return savedConfig().getDouble("players." + p.getUniqueId() + ".coins");
    }

    /**
     * Expects a menu to be open with an item in that slot, and joins its colour-stripped lore
     * lines with " | ".
     */
    String lore(StandInPlayer p, int slot) {
        return strip(String.join(" | ", p.openView().getTopInventory().getItem(slot).getItemMeta().getLore()));
    }

    /**
     * Every call places and breaks a block at the same spot, x 5, y 70, z 5, in the player's
     * current world, so repeated calls count as separate fresh breaks.
     */
    void breakNew(StandInPlayer p, Material type) {
        server.setBlock(p.getWorld().getName(), 5, 70, 5, type);
        server.breakBlock(p, 5, 70, 5);
    }

    /** Opens the crates in that menu slot (activated keys saved beforehand) until the reward's name has the text; it ends up alone in the hand. */
    ItemStack openCratesUntil(StandInPlayer p, int slot, String name) {
        // Each pass clears the inventory so the hand holds only the new reward, opens the crates
        // menu, clicks the crate and waits the 40-tick animation before looking at the hand.
        for (int i = 0; i < 1500; i++) {
            p.getInventory().clear();
            cmd(p, "/crate");
            server.click(p, slot, false);
            server.tick(40);
            ItemStack reward = p.getInventory().getItemInMainHand();
            // Rewards without meta, or whose name lacks the text, are skipped and another crate is
            // opened.
            if (reward.hasItemMeta() && strip(reward.getItemMeta().getDisplayName()).contains(name)) {
                // Closes the reward view so the caller starts with no menu open.
                server.close(p);
                return reward;
            }
        }
        throw new AssertionError("no " + name + " in 1500 crates of slot " + slot);
    }

    @Test
    void boosterMenuActivatesABoosterForEveryoneForHalfAnHour() throws Exception {
        // Anna's 20000 coins pay for exactly two 10000-coin boosters; Ben keeps the default 200,
        // too little for any.
        writeConfig(jobs("Anna:Miner:1:0") + "players:\n  " + id("Anna") + ":\n    coins: 20000.0\n");
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        cmd(anna, "/booster");
        assertEquals("✦ Booster ✦", openTitle(anna));
        assertTrue(lore(anna, 12).endsWith("Klicke zum Aktivieren"), lore(anna, 12));
        server.click(anna, 12, false);
        assertTrue(lastMessage(anna).endsWith("» Der Mining Booster wurde für 30 Minuten aktiviert!"));
        // A successful purchase closes the menu.
        assertEquals(null, anna.openView());
        assertEquals(10000.0, coins(anna));
        long expiry = savedConfig().getLong("active_boosters.mining");
        // The expiry must be now plus half an hour, with five seconds of slack for the time since
        // the click.
        assertEquals(System.currentTimeMillis() + HALF_HOUR, expiry, 5000);
        // Effects are handed out on a later tick, not at activation, and only Anna, who holds the
        // Miner job, gets them.
        server.tick(60);
        assertEquals(List.of(PotionEffectType.FAST_DIGGING, PotionEffectType.SPEED), effects(anna));
        assertEquals(List.of(), effects(ben));

        server.teleport(anna, new Location(world("Farmwelt"), 0.5, 65, 0.5));
        breakNew(anna, Material.COAL_ORE);
        // The booster bonus is the second-to-last action bar sent; another bar follows it.
        assertEquals("Miner Booster » +30 Coins", anna.actionBars().get(anna.actionBars().size() - 2));
        // Expected balance: the 10000 left after paying, plus the 30-coin booster bonus, plus 1.0
        // from the break itself, once withoutLuck has adjusted the saved value.
        assertEquals(10000.0 + 30 + 1.0, withoutLuck(coins(anna), anna), 0.05);

        cmd(anna, "/booster");
        // While the booster runs, its slot shows the time left, and a second click is refused
        // without charging again.
        assertTrue(lore(anna, 12).contains("Aktiv für: "), lore(anna, 12));
        server.click(anna, 12, false);
        assertTrue(lastMessage(anna).endsWith("» Dieser Booster ist bereits aktiv."));
        cmd(ben, "/booster");
        // Slot 16 is the fishing booster, as the absent fishing entry below confirms.
        server.click(ben, 16, false);
        assertTrue(lastMessage(ben).endsWith("» Du hast nicht genug Coins. Ein Booster kostet 10.000 Coins."));
        assertFalse(savedConfig().contains("active_boosters.fishing"));
        assertEquals(200.0, coins(ben));
        // Neither refused click touched the mining expiry.
        assertEquals(expiry, savedConfig().getLong("active_boosters.mining"));
    }

    @Test
    void boosterEffectsGoToPlayersWithThatJobAndEndWithTheirTime() throws Exception {
        // Taken just before the config is written, so the woodcutter booster's expiry lies
        // slightly after this and the sleep below waits past it.
        long end = System.currentTimeMillis() + 2000;
        // Fishing runs for half an hour, woodcutter for two seconds, and mining ended a second
        // ago. So Anna, who fishes and mines, gets only the fishing effect.
        writeConfig(jobs("Anna:Fischer:1:0", "Anna:Miner:1:0", "Ben:Holzfäller:1:0")
                + boosters("fishing", "" + HALF_HOUR, "woodcutter", "2000", "mining", "-1000"));
        start();
        StandInPlayer anna = join("Anna");
        StandInPlayer ben = join("Ben");
        server.tick(20);
        assertEquals(List.of(PotionEffectType.LUCK), effects(anna));
        // The woodcutter booster gives the same two effect types as mining.
        assertEquals(List.of(PotionEffectType.FAST_DIGGING, PotionEffectType.SPEED), effects(ben));

        server.teleport(anna, new Location(world("Farmwelt"), 0.5, 65, 0.5));
        server.fish(anna);
        assertEquals("Fischer Booster » +30 Coins", anna.actionBars().get(anna.actionBars().size() - 2));
        // The zombie kill and the coal break add exactly two bars in all, with no extra booster
        // line from the expired mining booster.
        int bars = anna.actionBars().size();
        server.kill(anna, EntityType.ZOMBIE);
        breakNew(anna, Material.COAL_ORE);
        assertEquals(bars + 2, anna.actionBars().size());

        // Sleeps real time until 100 ms past the woodcutter expiry, because expiry is compared
        // with the wall clock and ticks alone do not move it.
        Thread.sleep(Math.max(0, end + 100 - System.currentTimeMillis()));
        server.tick(20);
        assertEquals(List.of(), effects(ben));

        // After the restart only the fishing booster is loaded and saved back; both expired
        // entries are gone.
        restart();
        anna = join("Anna");
        ben = join("Ben");
        server.tick(20);
        assertEquals(List.of(PotionEffectType.LUCK), effects(anna));
        assertEquals(List.of(), effects(ben));
        assertEquals(List.of("fishing"), List.copyOf(savedConfig().getConfigurationSection("active_boosters").getKeys(false)));
    }

    @Test
    void flyBoosterLetsEveryoneFlyInCityBuildWhereThePlotAllows() throws Exception {
        // Ben owns plot 1,0, whose flags forbid flying; the fly booster applies to everyone for
        // half an hour.
        writeConfig(boosters("fly", "" + HALF_HOUR) + "plots:\n  owners:\n    '1,0': " + id("Ben")
                + "\n  flags:\n    '1,0':\n      fly: false\n");
        start();
        StandInPlayer anna = join("Anna");
        // Flight is granted on a tick, not at join.
        assertFalse(anna.getAllowFlight());
        server.tick(20);
        assertTrue(anna.getAllowFlight());
        server.toggleFlight(anna);
        server.tick(60);
        assertTrue(anna.isFlying());

        // This CityBuild position lies on plot 1,0, so the next tick takes away both the
        // permission and active flight.
        server.teleport(anna, new Location(world("CityBuild"), 45.5, 65, 10.5));
        server.tick(20);
        assertFalse(anna.getAllowFlight());
        assertFalse(anna.isFlying());
    }

    @Test
    void aCrateKeyFromAMilestoneOpensTheBeginnerCrateAfterTwoSeconds() throws Exception {
        // These job values make a single catch reach a milestone that puts a beginner crate key in
        // the main hand.
        writeConfig(jobs("Anna:Fischer:9:480"));
        start();
        StandInPlayer anna = join("Anna");
        server.teleport(anna, new Location(world("Farmwelt"), 0.5, 65, 0.5));
        server.fish(anna);
        ItemStack key = anna.getInventory().getItemInMainHand();
        assertEquals("Beginner Crate Schlüssel", strip(key.getItemMeta().getDisplayName()));
        int keys = key.getAmount();
        // Using the key activates one of the stack, removing it from the inventory and storing it
        // as an activated key.
        server.use(anna);
        assertTrue(lastMessage(anna).endsWith("» Du hast einen Beginner Crate Schlüssel aktiviert! Nutze /crate zum Öffnen."));
        assertEquals(keys - 1, count(anna.getInventory(), Material.TRIPWIRE_HOOK));

        cmd(anna, "/crate");
        assertEquals("✦ Crates ✦", openTitle(anna));
        // Slot 11 is the beginner crate and slot 13 the ultra crate.
        assertTrue(lore(anna, 11).contains("Aktivierte Schlüssel: 1"), lore(anna, 11));
        assertTrue(lore(anna, 13).contains("Aktivierte Schlüssel: 0"), lore(anna, 13));
        server.click(anna, 11, false);
        assertEquals("✦ Crate Animation ✦", openTitle(anna));
        // The animation lasts exactly 40 ticks: it still shows after 39, and the reward view opens
        // on the 40th.
        server.tick(39);
        assertEquals("✦ Crate Animation ✦", openTitle(anna));
        server.tick(1);
        assertEquals("✦ Crate Gewinn ✦", openTitle(anna));
        // The reward shown in slot 13 of the reward view must also be in the inventory, with the
        // same amount.
        ItemStack reward = anna.openView().getTopInventory().getItem(13);
        assertTrue(items(anna.getInventory()).anyMatch(i -> i.isSimilar(reward) && i.getAmount() == reward.getAmount()), reward.toString());
        assertTrue(lastMessage(anna).endsWith("» Du hast deine Beginner Crate erfolgreich geöffnet!"));
        // Using the last activated key removes the saved entry rather than leaving a zero.
        assertFalse(savedConfig().contains("players." + anna.getUniqueId() + ".crate_keys.beginner"));
    }

    @Test
    void withoutAKeyACrateIsRefusedAndCrateMenusMoveNothing() throws Exception {
        // One activated beginner key and no ultra key.
        writeConfig(beginnerKeys(1));
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/crate");
        server.click(anna, 13, false);
        assertTrue(lastMessage(anna).endsWith("» Du hast keinen aktivierten Ultra Crate Schlüssel."));
        // A click on an empty slot does nothing; the next click spends the one key on the beginner
        // crate.
        server.click(anna, 0, false);
        server.click(anna, 11, false);
        server.tick(2);
        // A click during the animation takes nothing out, so the inventory is still empty two
        // ticks in.
        server.click(anna, 13, false);
        assertEquals(0, items(anna.getInventory()).count());
        // 38 more ticks complete the 40; the reward is given, and clicks on the reward view move
        // nothing, leaving exactly one stack.
        server.tick(38);
        server.click(anna, 13, false);
        server.click(anna, 4, false);
        assertEquals(1, items(anna.getInventory()).count());
        // With the key used up, the beginner crate is refused and the crates menu stays open.
        cmd(anna, "/crate");
        server.click(anna, 11, false);
        assertTrue(lastMessage(anna).endsWith("» Du hast keinen aktivierten Beginner Crate Schlüssel."));
        assertEquals("✦ Crates ✦", openTitle(anna));
    }

    @Test
    void flyPassesAndCoinVouchersAreUsedWithARightClick() throws Exception {
        // 3000 beginner keys and 1500 each of ultra and mystical, appended under the open
        // crate_keys map so the searches below cannot run out.
        writeConfig(beginnerKeys(3000) + "      ultra: 1500\n      mystical: 1500\n");
        start();
        StandInPlayer anna = join("Anna");
        // The pass duration is the display name without its suffix, for example "2 Stunden".
        String pass = strip(openCratesUntil(anna, 11, "Fly Rechte").getItemMeta().getDisplayName()).replace(" Fly Rechte", "");
        assertFalse(anna.getAllowFlight());
        server.use(anna);
        assertTrue(lastMessage(anna).endsWith("» Fly-Rechte für " + pass + " aktiviert!"), lastMessage(anna));
        assertEquals(Material.AIR, anna.getInventory().getItemInMainHand().getType());
        // Maps the two shorter durations to minutes and treats any other as a day, 1440.
        int minutes = pass.equals("30 Minuten") ? 30 : pass.equals("2 Stunden") ? 120 : 1440;
        // A "2 Stunden" pass must be saved as now plus 120 × 60000 ms, within five seconds.
        assertEquals(System.currentTimeMillis() + minutes * 60_000L, savedConfig().getLong("fly_passes." + anna.getUniqueId()), 5000);
        server.toggleFlight(anna);
        server.tick(40);
        assertTrue(anna.isFlying());

        ItemStack voucher = openCratesUntil(anna, 11, "Coin-Gutschein");
        // The regex keeps the amount between " » " and " Coins" in the voucher's name.
        String value = strip(voucher.getItemMeta().getDisplayName()).replaceAll(".* » (.*) Coins", "$1");
        double before = coins(anna);
        server.use(anna);
        assertTrue(lastMessage(anna).contains("» Du hast einen Gutschein über " + value + " Coins"), lastMessage(anna));
        // Converts the German-formatted amount by dropping dots and turning the comma into a
        // point, so "1.500,5" becomes 1500.5.
        assertEquals(before + Double.parseDouble(value.replace(".", "").replace(',', '.')), coins(anna));
        assertEquals(Material.AIR, anna.getInventory().getItemInMainHand().getType());
        // The ultra and mystical crates give the small pass too, in the band after the special items.
        openCratesUntil(anna, 13, "30 Minuten Fly Rechte");
        openCratesUntil(anna, 15, "30 Minuten Fly Rechte");
    }

    @Test
    void aSavedFlyPassIsTakenAwayWithAMessageWhenItRunsOut() throws Exception {
        // The pass ends two seconds from now; the sleep below waits until 100 ms past that.
        long end = System.currentTimeMillis() + 2000;
        writeConfig("fly_passes:\n  " + id("Anna") + ": " + end + "\n");
        start();
        StandInPlayer anna = join("Anna");
        server.tick(20);
        assertTrue(anna.getAllowFlight());
        server.toggleFlight(anna);
        Thread.sleep(Math.max(0, end + 100 - System.currentTimeMillis()));
        // On the first tick after the end, flight is removed, a message is sent, and fly_passes
        // disappears from the saved config because it held only this entry.
        server.tick(20);
        assertFalse(anna.getAllowFlight());
        assertFalse(anna.isFlying());
        assertTrue(lastMessage(anna).endsWith("» Deine Fly-Rechte sind abgelaufen."));
        assertFalse(savedConfig().contains("fly_passes"));
    }

    @Test
    void quarzHunterFindsSevenExtraQuartzOnlyInTheNether() throws Exception {
        // 1500 activated keys, enough for the search for this reward.
        writeConfig(beginnerKeys(1500));
        start();
        StandInPlayer anna = join("Anna");
        openCratesUntil(anna, 11, "Quarz Hunter");
        server.teleport(anna, new Location(world("Farmwelt"), 0.5, 65, 0.5));
        // Fifty breaks in the overworld farm world must never trigger the bonus.
        for (int i = 0; i < 50; i++) {
            breakNew(anna, Material.NETHER_QUARTZ_ORE);
        }
        assertFalse(received(anna, "Quarz Hunter"));
        server.teleport(anna, new Location(world("Farmwelt_nether"), 0.5, 65, 0.5));
        // In the nether world, breaking goes on until the bonus message appears, up to 300 tries,
        // since it fires by chance.
        for (int i = 0; i < 300 && !received(anna, "Quarz Hunter"); i++) {
            breakNew(anna, Material.NETHER_QUARTZ_ORE);
        }
        assertTrue(received(anna, "» Quarz Hunter hat zusätzlich 7 Netherquarz gefunden!"));
        // Exactly the seven bonus quartz end up in the inventory.
        assertEquals(7, count(anna.getInventory(), Material.QUARTZ));
    }

    @Test
    void robinsDaggerGivesStrengthOnlyWhileInTheMainHand() throws Exception {
        writeConfig(beginnerKeys(1500));
        start();
        StandInPlayer anna = join("Anna");
        ItemStack dagger = openCratesUntil(anna, 11, "Robin roter Dolch");
        // The strength effect appears on a tick while the dagger is in the main hand.
        server.tick(20);
        assertEquals(List.of(PotionEffectType.INCREASE_DAMAGE), effects(anna));
        // Moving the dagger to slot 5 and emptying the hand makes the next check remove the
        // effect.
        anna.getInventory().setItem(5, dagger);
        anna.getInventory().setItemInMainHand(null);
        server.tick(20);
        assertEquals(List.of(), effects(anna));
    }

    @Test
    void holzfaellersAxtMayFellTheWholeTreeFromItsBottomLog() throws Exception {
        // These job values make one log break reach a milestone that puts the axe in the main
        // hand.
        writeConfig(jobs("Anna:Holzfäller:49:495"));
        start();
        StandInPlayer anna = join("Anna");
        server.teleport(anna, new Location(world("Farmwelt"), 0.5, 65, 0.5));
        breakNew(anna, Material.OAK_LOG);
        assertEquals("Holzfällers Axt", strip(anna.getInventory().getItemInMainHand().getItemMeta().getDisplayName()));
        // A six-log tree: a column at x 20 from y 70 to 73, then two diagonal logs up to 22, 74,
        // 21, whose block serves as the marker for a full fell.
        int[][] tree = {{20, 70, 20}, {20, 71, 20}, {20, 72, 20}, {20, 73, 20}, {21, 74, 20}, {22, 74, 21}};
        for (int[] log : tree) {
            server.setBlock("Farmwelt", log[0], log[1], log[2], Material.OAK_LOG);
        }
        // Counts every log broken by hand, starting with the one that granted the axe.
        int logs = 1;
        // Thirty breaks of the log above the bottom never fell the tree; the broken log is put
        // back each time.
        for (int i = 0; i < 30; i++, logs++) {
            server.breakBlock(anna, 20, 71, 20);
            assertEquals(Material.OAK_LOG, world("Farmwelt").getBlockAt(22, 74, 21).getType());
            server.setBlock("Farmwelt", 20, 71, 20, Material.OAK_LOG);
        }
        // A break of the bottom log fells the tree only by chance, so it is replaced and broken
        // until the marker log vanishes, at most 300 times.
        for (int i = 0; i < 300 && world("Farmwelt").getBlockAt(22, 74, 21).getType() == Material.OAK_LOG; i++, logs++) {
            server.setBlock("Farmwelt", 20, 70, 20, Material.OAK_LOG);
            server.breakBlock(anna, 20, 70, 20);
        }
        for (int[] log : tree) {
            assertEquals(Material.AIR, world("Farmwelt").getBlockAt(log[0], log[1], log[2]).getType());
        }
        cmd(anna, "/rucksack");
        // Slot 14 of the backpack menu opens the backpack that collected the logs.
        server.click(anna, 14, false);
        Inventory backpack = anna.openView().getTopInventory();
        // The backpack holds every hand-broken log plus the five other logs of the felled tree.
        // For example, 1 + 30 + 3 bottom breaks = 34, plus 5 = 39.
        assertEquals(logs + tree.length - 1, count(backpack, Material.OAK_LOG));
    }
}
