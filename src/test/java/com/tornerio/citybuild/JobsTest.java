package com.tornerio.citybuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class JobsTest extends ServerTestBase {

    /**
     * Matches the chat line announcing the random luck bonus. Group 1 captures the amount in
     * German number format, with "." for thousands and "," for decimals.
     */
    private static final Pattern LUCK = Pattern.compile("✦ GLÜCK! Du hast seltene ([\\d.,]+) Coins");
    /**
     * How many luck messages assertBar has already accounted for, so each new one masks exactly
     * one later bar. JUnit creates a fresh test instance per method by default, so this starts at
     * 0 in every test.
     */
    private int luckSeen;

    /** Saved job levels and XP, "Name:Job:level:xp" each. */
    static String jobs(String... entries) {
        // Builds the levels block first and the xp block separately, then appends xp after levels.
        // For example, "Anna:Miner:3:498" gives "Miner: 3" under Anna's id in levels and "Miner:
        // 498" in xp. A player's id line is written only when the name changes from the previous
        // entry, so all entries for one player must be adjacent.
        StringBuilder levels = new StringBuilder("jobs:\n  levels:\n");
        StringBuilder xp = new StringBuilder("  xp:\n");
        String last = "";
        for (String entry : entries) {
            String[] e = entry.split(":");
            if (!e[0].equals(last)) {
                levels.append("    ").append(id(e[0])).append(":\n");
                xp.append("    ").append(id(e[0])).append(":\n");
                last = e[0];
            }
            levels.append("      ").append(e[1]).append(": ").append(e[2]).append('\n');
            xp.append("      ").append(e[1]).append(": ").append(e[3]).append('\n');
        }
        return levels.append(xp).toString();
    }

    /**
     * Joins the player and moves them to (0.5, 65, 0.5) in the named world. Job actions only count
     * in the farm worlds.
     */
    StandInPlayer inWorld(String name, String world) {
        StandInPlayer p = join(name);
        server.teleport(p, new Location(world(world), 0.5, 65, 0.5));
        return p;
    }

    /**
     * Always uses the block at 5,70,5. Each call places a fresh block of the given type and breaks
     * it there, so repeated calls in one test reuse the same spot.
     */
    void breakNew(StandInPlayer p, Material type) {
        String world = p.getWorld().getName();
        server.setBlock(world, 5, 70, 5, type);
        server.breakBlock(p, 5, 70, 5);
    }

    /**
     * Walks every slot index and drops empty ones, so callers see only real stacks.
     */
    static Stream<ItemStack> items(Inventory inv) {
        return IntStream.range(0, inv.getSize()).mapToObj(inv::getItem).filter(i -> i != null);
    }

    static int count(Inventory inv, Material type) {
        return items(inv).filter(i -> i.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * Counts dropped Item entities of the type in the world, not the total amount in their stacks.
     */
    static long dropped(String world, Material type) {
        return org.bukkit.Bukkit.getWorld(world).getEntities().stream()
                .filter(e -> e instanceof Item i && i.getItemStack().getType() == type).count();
    }

    /**
     * Reads lore from the top inventory of the open view and joins the lines with " | " after
     * stripping formatting. An empty first lore line therefore makes the result start with " | ".
     */
    String lore(StandInPlayer p, int slot) {
        ItemStack item = p.openView().getTopInventory().getItem(slot);
        return org.bukkit.standin.StandInServer.strip(String.join(" | ", item.getItemMeta().getLore()));
    }

    /** The last action bar; the coins of a rare luck bonus (0.25 % a job action) are masked out. */
    void assertBar(StandInPlayer p, String expected) {
        // Only the newest action bar is compared.
        String bar = p.actionBars().get(p.actionBars().size() - 1);
        int luck = (int) p.messages().stream().filter(m -> LUCK.matcher(m).find()).count();
        // A luck message that was not seen before means the latest action may carry extra coins.
        // The trailing "+x Coins" is cut from both the bar and the expected text, and the level
        // and XP parts are still compared.
        if (luck > luckSeen) {
            luckSeen = luck;
            bar = bar.replaceAll("\\+[\\d.,]+ Coins$", "");
            expected = expected.replaceAll("\\+[\\d.,]+ Coins$", "");
        }
        assertEquals(expected, bar);
    }

    /** Coins less the rare luck bonuses the player was told of. */
    static double withoutLuck(double coins, StandInPlayer p) {
        for (String m : p.messages()) {
            Matcher luck = LUCK.matcher(m);
            if (luck.find()) {
                // Converts German format to a double by removing the thousands dots, then turning
                // the decimal comma into a dot. For example, "1.234,56" becomes "1234,56" and then
                // 1234.56.
                coins -= Double.parseDouble(luck.group(1).replace(".", "").replace(',', '.'));
            }
        }
        return coins;
    }

    @Test
    void jobActionsInTheFarmWorldsGiveXpAndCoinsButNotInCityBuild() {
        // Anna starts in the CityBuild world. None of the four actions there produces an action
        // bar.
        start();
        server.op("Anna");
        StandInPlayer anna = join("Anna");
        breakNew(anna, Material.OAK_LOG);
        breakNew(anna, Material.DIAMOND_ORE);
        server.fish(anna);
        server.kill(anna, EntityType.ZOMBIE);
        assertTrue(anna.actionBars().isEmpty(), anna.actionBars().toString());

        server.teleport(anna, new Location(world("Farmwelt"), 0.5, 65, 0.5));
        breakNew(anna, Material.OAK_LOG);
        // The percentages track saved XP out of 500 per level: 5 XP from a log is 1%. The later
        // expected bars give 20 XP per fish (4%) and 10 XP per zombie (2%).
        assertBar(anna, "Holzfäller » Level 0 | 1% XP | +0,50 Coins");
        breakNew(anna, Material.DIAMOND_ORE);
        assertBar(anna, "Miner » Level 0 | 0% XP | +0,50 Coins");
        server.fish(anna);
        assertBar(anna, "Fischer » Level 0 | 4% XP | +0,50 Coins");
        server.kill(anna, EntityType.ZOMBIE);
        assertBar(anna, "Jäger » Level 0 | 2% XP | +0,50 Coins");
        // Stone and a cow death without a killer are not job actions. The number of action bars
        // must stay unchanged.
        int bars = anna.actionBars().size();
        breakNew(anna, Material.STONE);
        server.fire(new EntityDeathEvent((LivingEntity) server.spawn(EntityType.COW, "Farmwelt", 3, 65, 3), new ArrayList<>()));
        assertEquals(bars, anna.actionBars().size());

        // The farm nether and end worlds count as well. The second fish brings Fischer to 40 XP,
        // shown as 8%.
        server.teleport(anna, new Location(world("Farmwelt_nether"), 0.5, 65, 0.5));
        breakNew(anna, Material.NETHER_QUARTZ_ORE);
        assertBar(anna, "Miner » Level 0 | 1% XP | +0,50 Coins");
        server.teleport(anna, new Location(world("Farmwelt"), 0.5, 65, 0.5));
        server.portal(anna, "end");
        assertEquals("Farmwelt_the_end", anna.getWorld().getName());
        server.fish(anna);
        assertBar(anna, "Fischer » Level 0 | 8% XP | +0,50 Coins");

        String xp = "jobs.xp." + anna.getUniqueId() + ".";
        assertEquals(5.0, savedConfig().getDouble(xp + "Holzfäller"));
        assertEquals(8.0, savedConfig().getDouble(xp + "Miner"));
        assertEquals(40.0, savedConfig().getDouble(xp + "Fischer"));
        assertEquals(10.0, savedConfig().getDouble(xp + "Jäger"));
        // Six paid actions at 0.50 each, on top of the 200 starting coins this test expects, with
        // any luck bonus removed first.
        assertEquals(200.0 + 6 * 0.5, withoutLuck(savedConfig().getDouble("players." + anna.getUniqueId() + ".coins"), anna), 0.05);
    }

    @Test
    void fiveHundredXpMakeALevelThatRaisesThePay() throws Exception {
        // Miner starts 2 XP short of level 4.
        writeConfig(jobs("Anna:Miner:3:498"));
        start();
        StandInPlayer anna = inWorld("Anna", "Farmwelt");
        breakNew(anna, Material.IRON_ORE);
        // The iron ore adds enough XP to pass 500: the saved 2.0 XP afterwards implies 4 XP, since
        // 498 + 4 - 500 = 2. The XP left over is kept, and pay moves to level 4's 2.50. The
        // asserted pays fit 0.50 plus 0.50 per level.
        assertBar(anna, "Miner » Level 4 | 0% XP | +2,50 Coins");
        assertTrue(received(anna, "LEVEL UP! Dein Job Miner ist nun auf Level 4!"));
        assertEquals(4, savedConfig().getInt("jobs.levels." + anna.getUniqueId() + ".Miner"));
        assertEquals(2.0, savedConfig().getDouble("jobs.xp." + anna.getUniqueId() + ".Miner"));
        assertEquals(200.0 + 2.5, withoutLuck(savedConfig().getDouble("players." + anna.getUniqueId() + ".coins"), anna), 0.05);
        breakNew(anna, Material.IRON_ORE);
        // A second break stays at level 4, so the level-up message must still appear only once.
        assertEquals(1, anna.messages().stream().filter(m -> m.contains("LEVEL UP!")).count());
    }

    @Test
    void jobsMenuShowsLevelPayAndProgressOverFiveHundredXp() throws Exception {
        // 250 of 500 XP is 50% progress.
        writeConfig(jobs("Anna:Fischer:3:250"));
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/jobs");
        assertEquals("» Deine Jobs & Fortschritt", openTitle(anna));
        // Slot 10 is Fischer. At level 3 the pay is 2,00 Coins, and the stripped bar shows all ten
        // squares, so the fill is checked on the raw line below.
        assertEquals(" | » Level: 3 | » Verdienst: 2,00 Coins |  | » Fortschritt: [■■■■■■■■■■] 50% | ", lore(anna, 10));
        String bar = anna.openView().getTopInventory().getItem(10).getItemMeta().getLore().get(4);
        assertEquals(5, bar.split("§a■", -1).length - 1, bar);
        // Slot 16 is Miner with no saved entry, so it shows level 0 and the base pay of 0,50.
        assertEquals(" | » Level: 0 | » Verdienst: 0,50 Coins |  | » Fortschritt: [■■■■■■■■■■] 0% | ", lore(anna, 16));
        assertEquals("Job ▪ Holzfäller", org.bukkit.standin.StandInServer.strip(
                anna.openView().getTopInventory().getItem(14).getItemMeta().getDisplayName()));
    }

    @Test
    void milestoneRewardsComeOnceEvenAfterARestart() throws Exception {
        // Each job is one action short of a milestone level. Fischer goes from 99 to 100 with 20
        // XP, Jäger from 49 to 50 with 10, Holzfäller with 5 and Miner with a coal ore.
        writeConfig(jobs("Anna:Fischer:99:480", "Anna:Jäger:49:490", "Anna:Holzfäller:49:495", "Anna:Miner:49:496"));
        start();
        StandInPlayer anna = inWorld("Anna", "Farmwelt");
        server.fish(anna);
        server.kill(anna, EntityType.ZOMBIE);
        breakNew(anna, Material.OAK_LOG);
        breakNew(anna, Material.COAL_ORE);
        for (String reward : new String[] {"Beginner Crate Schlüssel", "Epischen Schlüssel", "Mystischen Schlüssel",
                "Fischers Glück", "Jägers Glück", "Holzfällers Axt", "Miner Spitzhacke"}) {
            assertTrue(received(anna, "Job-Belohnung erhalten: " + reward + "!"), reward);
        }
        // Collects "TYPE display-name" for every named item in the inventory, so each reward is
        // checked by both material and name.
        String names = items(anna.getInventory()).filter(ItemStack::hasItemMeta)
                .map(i -> i.getType() + " " + org.bukkit.standin.StandInServer.strip(i.getItemMeta().getDisplayName()))
                .toList().toString();
        for (String item : new String[] {"TRIPWIRE_HOOK Beginner Crate Schlüssel", "TRIPWIRE_HOOK Ultra Crate Schlüssel",
                "TRIPWIRE_HOOK Mystischer Crate Schlüssel", "FISHING_ROD Fischers Glück", "SPAWNER Jägers Glück",
                "DIAMOND_AXE Holzfällers Axt", "DIAMOND_PICKAXE Miner Spitzhacke"}) {
            assertTrue(names.contains(item), item + " in " + names);
        }
        // Claimed milestones are saved per player under job_rewards, which is what stops them
        // being granted again.
        assertTrue(savedConfig().getBoolean("job_rewards." + anna.getUniqueId() + ".fischer_20"));

        // After a restart the same four actions run again. No reward message may appear, because
        // the flags were reloaded from the saved config.
        restart();
        anna = inWorld("Anna", "Farmwelt");
        server.fish(anna);
        server.kill(anna, EntityType.ZOMBIE);
        breakNew(anna, Material.OAK_LOG);
        breakNew(anna, Material.COAL_ORE);
        assertFalse(received(anna, "Job-Belohnung"), anna.messages().toString());
    }

    @Test
    void fromLevel25DropsGoIntoTheBackpackWhichKeepsItsContents() throws Exception {
        // Level 25 is the threshold at which drops are routed into the job backpack.
        writeConfig(jobs("Anna:Miner:25:0"));
        start();
        StandInPlayer anna = inWorld("Anna", "Farmwelt");
        breakNew(anna, Material.DIAMOND_ORE);
        // The diamond is neither dropped in the world nor put in the inventory.
        assertEquals(0, dropped("Farmwelt", Material.DIAMOND));
        assertEquals(0, count(anna.getInventory(), Material.DIAMOND));
        cmd(anna, "/rucksack");
        assertEquals("✦ Job-Rucksäcke ✦", openTitle(anna));
        // Slot 16 of the backpack menu is the Miner backpack.
        assertEquals(" | » Freigeschaltet | » Level: 25 | » Klicke zum Öffnen", lore(anna, 16));
        server.click(anna, 16, false);
        assertEquals("✦ Miner Rucksack ✦", openTitle(anna));
        assertEquals(Material.DIAMOND, anna.openView().getTopInventory().getItem(0).getType());
        // Slot 3 of the open backpack is filled from the cursor with five cobblestone, and closing
        // saves the backpack.
        server.give(anna, Material.COBBLESTONE, 5);
        server.click(anna, 3, false);
        server.close(anna);

        // After the restart, the backpack must still hold the diamond and the cobblestone in slot
        // 3.
        restart();
        anna = join("Anna");
        cmd(anna, "/rucksack");
        server.click(anna, 16, false);
        Inventory backpack = anna.openView().getTopInventory();
        assertEquals(1, count(backpack, Material.DIAMOND));
        assertEquals(5, backpack.getItem(3).getAmount());
        assertEquals(Material.COBBLESTONE, backpack.getItem(3).getType());
    }

    @Test
    void backpackRulesPerJobStackingOverflowAndRefusalBelow25() throws Exception {
        // Seeds a Miner backpack of 27 slots, all holding 64 diamonds except slot 0, which holds
        // 63. The backpack therefore has room for exactly one more diamond.
        StringBuilder full = new StringBuilder("job_backpacks:\n  " + id("Anna") + ":\n    Miner:\n");
        for (int slot = 0; slot < 27; slot++) {
            full.append("      '").append(slot).append("': {'==': ItemStack, type: DIAMOND, amount: ")
                    .append(slot == 0 ? 63 : 64).append("}\n");
        }
        writeConfig(jobs("Anna:Miner:25:0", "Anna:Jäger:25:0", "Anna:Fischer:25:0", "Ben:Holzfäller:25:0") + full);
        start();
        StandInPlayer anna = inWorld("Anna", "Farmwelt");
        breakNew(anna, Material.DIAMOND_ORE);
        // The first diamond tops slot 0 up to 64.
        assertEquals(0, count(anna.getInventory(), Material.DIAMOND));
        breakNew(anna, Material.DIAMOND_ORE);
        // The second diamond finds the backpack full and overflows into the player inventory.
        assertEquals(1, count(anna.getInventory(), Material.DIAMOND));
        server.kill(anna, EntityType.SKELETON);
        server.fish(anna);
        assertEquals(0, count(anna.getInventory(), Material.COD));
        assertEquals(0, dropped("Farmwelt", Material.BONE) + dropped("Farmwelt", Material.COD));
        cmd(anna, "/rucksack");
        // Slot 12 is the Jäger backpack. The skeleton's bone and arrow went there, and slot 10 is
        // the Fischer backpack holding the cod.
        server.click(anna, 12, false);
        assertEquals(1, count(anna.openView().getTopInventory(), Material.BONE));
        assertEquals(1, count(anna.openView().getTopInventory(), Material.ARROW));
        cmd(anna, "/rucksack");
        server.click(anna, 10, false);
        assertEquals(1, count(anna.openView().getTopInventory(), Material.COD));
        cmd(anna, "/rucksack");
        server.click(anna, 16, false);
        // All 27 slots are now full: 27 × 64 = 1728 diamonds.
        assertEquals(27 * 64, count(anna.openView().getTopInventory(), Material.DIAMOND));
        cmd(anna, "/rucksack");
        // Slot 14 is Holzfäller. Ben's level 25 for that job does not unlock it for Anna, who has
        // level 0.
        assertEquals(" | » Noch gesperrt | » Benötigt: 25 | » Aktuell: 0", lore(anna, 14));
        server.click(anna, 14, false);
        // Clicking a locked backpack leaves the overview open and only sends the refusal message.
        assertTrue(lastMessage(anna).endsWith("» Der Holzfäller-Rucksack ist erst ab Job-Level 25 freigeschaltet."));
        assertEquals("✦ Job-Rucksäcke ✦", openTitle(anna));
        // Slot 13 holds a filler pane. Clicking it keeps the menu open and does not move the pane
        // into the inventory.
        server.click(anna, 13, false);
        assertEquals("✦ Job-Rucksäcke ✦", openTitle(anna));
        assertEquals(0, count(anna.getInventory(), Material.GRAY_STAINED_GLASS_PANE));
    }

    @Test
    void trashDestroysWhatIsPutInWhenClosed() {
        start();
        StandInPlayer anna = join("Anna");
        cmd(anna, "/trash");
        assertTrue(lastMessage(anna).endsWith("» Lege Items in das Trash-Menü. Beim Schließen werden sie endgültig gelöscht."));
        server.give(anna, Material.DIAMOND, 5);
        // Places the five diamonds from the cursor into slot 4 of the trash menu.
        server.click(anna, 4, false);
        assertEquals(5, count(anna.openView().getTopInventory(), Material.DIAMOND));
        server.close(anna);
        // A newly opened trash menu is empty, and the diamonds are not returned, so they were
        // deleted on close.
        cmd(anna, "/trash");
        assertEquals(0, count(anna.openView().getTopInventory(), Material.DIAMOND));
        assertEquals(0, count(anna.getInventory(), Material.DIAMOND));
    }
}
