/*
 * Plays player actions as console lines on an in-memory server and checks which alerts EnderWatch
 * prints and what reaches incidents.db. Alerts appear on the console as "[ALERT]" lines and reach
 * staff as "[to Name]" lines. Each test tunes the live config with set before the actions, since a
 * value changed there takes effect without a reload. Distances are traced from (0, 64, 0) in
 * world, where every join places the player, and ticks advance only through tick, so the crop
 * grace period runs on the test's own count.
 */
package com.renledex.enderwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The jobs of watching for grief, then the rules they rest on. */
class WatchJobsTest extends ServerTest {

    @Test
    void enableWritesConfigRegistersListenersAndCommand() throws Exception {
        // No run has reset out yet, so it still holds what the plugin printed while it was enabled
        // at the start of the test.
        assertTrue(out.toString().contains("[INFO] [EnderWatch] EnderWatch v1.0.0 enabled."));
        // The config written on first start must match the bundled resource file character for
        // character.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), read("config.yml"));
        // Both the command's name and its alias ew reach the plugin.
        assertTrue(run("enderwatch version").contains("Version: 1.0.0"));
        assertTrue(run("ew version").contains("Version: 1.0.0"));
        // Alex stands at (0, 64, 0), about 1.7 blocks from the wither at (1, 64, 1), so both
        // alerts name him and show that the listeners are registered.
        String alerts = run("join Alex", "place Alex TNT 1 64 1", "spawn WITHER BUILD_WITHER world 1 64 1");
        assertTrue(alerts.contains("Alex » Placed TNT") && alerts.contains("Alex » Summoned Wither"));

        // A config that exists is left as it is.
        Files.writeString(file("config.yml").toPath(), "page-size: 1\n");
        // After the restart, the hand-written one-line config is still what is on disk.
        restart();
        assertEquals("page-size: 1\n", read("config.yml"));
    }

    @Test
    void incidentsSurviveARestartWithAMultiLineDetail() throws Exception {
        set("lag-grief.block-break-threshold", 3);
        // With a threshold of 3, the three breaks make one bulk incident whose detail has line
        // breaks, and the TNT makes a second incident.
        run("join Alex", "block world 1 64 1 STONE", "block world 2 64 1 STONE", "block world 3 64 1 DIRT",
                "break Alex 1 64 1", "break Alex 2 64 1", "break Alex 3 64 1", "place Alex TNT 5 64 5");
        restart();

        // Two incidents give two lines, so the multi-line detail was kept on a single line.
        assertEquals(2, Files.readAllLines(file("incidents.db").toPath()).size());
        String history = run("join Steve op", "as Steve ew history Alex");
        assertTrue(history.contains("#1 Placed TNT"));
        // The bulk break was logged before the TNT, so after the restart it is #2.
        assertTrue(history.contains("#2 Bulk Block Break (3+ breaks in window)"));
        // The hover shows each line break as a literal backslash-n, with Stone listed before Dirt.
        assertTrue(history.contains("Blocks broken:\\nStone x2\\nDirt x1}"));
    }

    @Test
    void fireAndLavaAlertEveryHolderOfANode() {
        // Steve, Mod and Admin are staff through operator status, the node and the wildcard node;
        // Alex has no grant.
        run("join Steve op", "join Mod EnderWatch", "join Admin EnderWatch.*", "join Alex", "block world 1 64 1 STONE");
        // Five uses produce only three alerts: the lava bucket with no block target is a click in
        // the air, and a stone item is neither fire nor lava.
        String alerts = run("use Alex FLINT_AND_STEEL 1 64 1", "use Alex FIRE_CHARGE 1 64 1",
                "use Alex LAVA_BUCKET 1 64 1", "use Alex LAVA_BUCKET", "use Alex STONE 1 64 1");
        assertTrue(alerts.contains("[ALERT] Alex » Used Flint & Steel on Stone @ 1,64,1 [world]"));
        assertTrue(alerts.contains("[ALERT] Alex » Used Fire Charge on Stone @ 1,64,1 [world]"));
        assertTrue(alerts.contains("[ALERT] Alex » Placed Lava @ 1,64,1 [world]"));
        assertEquals(3, count(alerts, "[ALERT]"));
        // Each staff member gets each of the three alerts once, and Alex, who acted and has no
        // grant, gets none.
        for (String staff : new String[] {"Steve", "Mod", "Admin"}) assertEquals(3, count(alerts, "[to " + staff + "]"));
        assertFalse(alerts.contains("[to Alex]"));

        set("monitor.flint-and-steel", false);
        // With flint-and-steel monitoring off, the same use prints nothing.
        assertEquals("", run("use Alex FLINT_AND_STEEL 1 64 1"));
        set("ignore-creative", true);
        // ignore-creative skips Alex only while he is in creative; back in survival, the same lava
        // use alerts again.
        assertEquals("", run("gamemode Alex creative", "use Alex LAVA_BUCKET 1 64 1"));
        assertTrue(run("gamemode Alex survival", "use Alex LAVA_BUCKET 1 64 1").contains("Placed Lava"));
    }

    @Test
    void placedTntIsAnIncident() {
        // A placed TNT block alerts with its block position and world, while a placed stone prints
        // nothing.
        assertTrue(run("join Alex", "place Alex TNT 1 64 1").contains("[ALERT] Alex » Placed TNT @ 1,64,1 [world]"));
        assertEquals("", run("place Alex STONE 2 64 1"));
        set("monitor.tnt-place", false);
        assertEquals("", run("place Alex TNT 3 64 1"));
    }

    @Test
    void witherGoesToTheNearestPlayerWithin16OrIsAlertedAsUnknown() {
        run("join Steve op", "join Alex", "tp Alex world 0 64 33", "join Bob", "tp Bob world_nether 0 64 16");
        // Steve is exactly 16 blocks away, Alex farther, Bob as near but in another world.
        assertTrue(run("spawn WITHER BUILD_WITHER world 0 64 16").contains("[ALERT] Steve » Summoned Wither"));
        // A wither spawned for another reason, or a different creature built the wither way,
        // prints nothing.
        assertEquals("", run("spawn WITHER NATURAL world 0 64 16", "spawn ZOMBIE BUILD_WITHER world 0 64 16"));

        // Alex moves to (100, 64, 0) and the wither goes to z = 17, so Steve is 17 blocks off and
        // Alex about 101, both beyond 16.
        String unknown = run("tp Alex world 100 64 0", "spawn WITHER BUILD_WITHER world 0 64 17");
        assertTrue(unknown.contains("[ALERT] Unknown » Summoned Wither @ 0,64,17"));
        // A wither with no nearby player is still sent to staff.
        assertTrue(unknown.contains("[to Steve] [EnderWatch] Unknown » Summoned Wither"));
        // Two withers were alerted, yet recent counts only one logged incident.
        assertTrue(run("ew recent").contains("(1 logged)"));
    }

    @Test
    void endCrystalGoesToTheNearestPlayerWithin6() {
        run("join Alex");
        // Alex is at the origin, so 6 blocks away is within range and 7 is not.
        assertTrue(run("spawn END_CRYSTAL world 0 64 6").contains("[ALERT] Alex » Placed End Crystal @ 0,64,6"));
        assertEquals("", run("spawn END_CRYSTAL world 0 64 7"));
    }

    @Test
    void dispenserShotGoesToTheNearestPlayerWithin20() {
        run("join Alex");
        // Dispensers firing fire or lava within 20 blocks are both attributed to Alex.
        assertTrue(run("dispense LAVA_BUCKET world 0 64 20").contains("Alex » Dispenser fired Lava Bucket @ 0,64,20"));
        assertTrue(run("dispense FIRE_CHARGE world 0 64 20").contains("Alex » Dispenser fired Fire Charge @ 0,64,20"));
        // 21 blocks is out of range and a stone dispense is not watched, so the line prints
        // nothing.
        assertEquals("", run("dispense FIRE_CHARGE world 0 64 21", "dispense STONE world 0 64 1"));
    }

    @Test
    void entitySpamFromEggAndCustomSpawnsNearAPlayer() {
        set("lag-grief.entity-spawn-threshold", 3);
        run("join Alex");
        // Nothing alerts after these four spawns, so only the two spawner eggs, 8 and 9 blocks
        // from Alex, count; the custom spawn then makes three and reaches the threshold.
        assertEquals("", run("spawn ZOMBIE SPAWNER_EGG world 0 64 8", "spawn ZOMBIE NATURAL world 0 64 1",
                "spawn ZOMBIE SPAWNER_EGG world 0 64 9", "spawn ZOMBIE DISPENSE_EGG world 0 64 1"));
        assertTrue(run("spawn ZOMBIE CUSTOM world 0 64 1").contains("[ALERT] Alex » Entity Spam (3+ spawns in window) @ 0,64,1"));
    }

    @Test
    void bulkBlockBreakCountsAllButIgnoredBlocks() {
        set("lag-grief.block-break-threshold", 3);
        set("lag-grief-ignore-blocks", java.util.List.of("sand"));
        run("join Steve op", "join Alex");
        String printed = "";
        // With default tracking, netherrack and wheat are not counted and sand is ignored despite
        // its lower-case spelling in the list. Only stone, dirt and stone count, so the alert
        // fires on the sixth break.
        for (String type : new String[] {"STONE", "NETHERRACK", "WHEAT", "SAND", "DIRT", "STONE"}) {
            // Each block is set just before it is broken, because an uncancelled break turns the
            // block into air.
            printed += run("block world 0 64 0 " + type, "break Alex 0 64 0");
        }
        assertEquals(1, count(printed, "[ALERT]"));
        assertTrue(printed.contains("[ALERT] Alex » Bulk Block Break (3+ breaks in window) @ 0,64,0"));
        assertTrue(printed.contains("Blocks broken:\\nStone x2\\nDirt x1}"));

        // The three counted breaks are still in the window, so the next alert comes at five.
        set("lag-grief.track-netherrack", true);
        set("lag-grief.track-crops", true);
        set("lag-grief.block-break-threshold", 5);
        // The wheat here is set at age 0, so an unripe crop counts once crops are tracked, and
        // this alert's breakdown lists only the two new blocks.
        assertTrue(run("block world 0 64 0 NETHERRACK", "break Alex 0 64 0", "block world 0 64 0 WHEAT 0", "break Alex 0 64 0")
                .contains("Blocks broken:\\nNetherrack x1\\nWheat x1}"));
    }

    @Test
    void cropsNotReplantedBecomeOneIncidentAtTheirCentre() {
        set("crops.replant-grace-ticks", 20);
        // Two ripe crops, a wheat at age 3 of 7 and a two-high sugar cane are set up for a 20-tick
        // grace period.
        run("join Steve op", "join Alex", "block world -1 64 10 WHEAT", "block world -2 64 11 CARROTS",
                "block world 5 64 10 WHEAT 3", "block world 5 64 20 SUGAR_CANE", "block world 5 65 20 SUGAR_CANE");
        // Alex breaks four blocks, but the alert counts x2, for the ripe wheat and the carrots;
        // the unripe wheat and the upper cane are left out.
        run("break Alex -1 64 10", "break Alex -2 64 11", "break Alex 5 64 10", "break Alex 5 65 20");
        // Nothing is flushed during the first 19 ticks, and the 20th tick ends the grace period
        // and prints one incident for the whole batch.
        assertEquals("", tick(19));
        String batch = tick(1);
        // The two counted crops at x, z of (-1, 10) and (-2, 11) are reported at (-1, 64, 10).
        assertTrue(batch.contains("[ALERT] Alex » Broke Crops (no replant) x2 @ -1,64,10 [world]"));
        assertTrue(batch.contains("Wheat x1\\nCarrots x1}"));

        // A replant by placing a crop block drops the pending break.
        run("block world 0 64 0 WHEAT", "break Alex 0 64 0", "place Alex WHEAT 0 64 0 0");
        assertEquals("", tick(20));
    }

    @Test
    void aReplantDropsAnyPlayersCropsWithinTheRadiusByXAndZ() {
        set("crops.replant-grace-ticks", 20);
        set("crops.replant-radius", 3);
        // Steve joins without a grant; by x and z, Bob's crop lies at (0, 0) and Alex's at (-1,
        // 3).
        run("join Steve", "join Alex", "join Bob", "block world 0 64 0 WHEAT", "block world -1 64 3 WHEAT",
                "break Bob 0 64 0", "break Alex -1 64 3");
        // (3, 70, 0) is exactly 3 from Bob's crop by x and z; Alex's is 5 away.
        run("use Steve WHEAT_SEEDS 3 70 0");
        // Seeds used by a third player, 6 blocks higher, clear Bob's pending break, so only Alex's
        // is flushed.
        String flushed = tick(20);
        assertTrue(flushed.contains("Alex » Broke Crops (no replant) x1 @ -1,64,3"));
        assertFalse(flushed.contains("Bob"));
    }

    @Test
    void anEntryExactlyWindowMsOldStillCounts() {
        set("lag-grief.block-break-window-ms", 0);
        set("lag-grief.block-break-threshold", 1);
        set("lag-grief.entity-spawn-window-ms", 0);
        set("lag-grief.entity-spawn-threshold", 1);
        run("join Alex", "block world 0 64 0 STONE");
        // With a window of 0 ms, an entry aged 0 ms equals the window, and with a threshold of 1
        // the first break and the first egg spawn alert at once.
        assertTrue(run("break Alex 0 64 0").contains("Bulk Block Break (1+ breaks in window)"));
        assertTrue(run("spawn ZOMBIE SPAWNER_EGG world 0 64 0").contains("Entity Spam (1+ spawns in window)"));
    }

    @Test
    void alertsFireOnceAtTheThreshold() {
        set("lag-grief.block-break-threshold", 2);
        set("lag-grief.entity-spawn-threshold", 2);
        run("join Alex");
        // Four breaks and three spawns each pass a threshold of 2, yet each kind alerts only once.
        String printed = run("break Alex 0 64 0", "break Alex 0 64 0", "break Alex 0 64 0", "break Alex 0 64 0",
                "spawn ZOMBIE CUSTOM world 0 64 0", "spawn ZOMBIE CUSTOM world 0 64 0", "spawn ZOMBIE CUSTOM world 0 64 0");
        assertEquals(1, count(printed, "[ALERT] Alex » Bulk Block Break"));
        assertEquals(1, count(printed, "[ALERT] Alex » Entity Spam"));
    }

    @Test
    void theBreakdownShowsEightTypesThenTheRest() {
        // Eleven breaks of ten types, with the threshold set to eleven so the alert fires on the
        // last break.
        String[] types = {"STONE", "STONE", "DIRT", "GRASS_BLOCK", "FARMLAND", "SAND", "COBBLESTONE", "OAK_LOG", "OBSIDIAN",
                "DISPENSER", "TNT"};
        set("lag-grief.block-break-threshold", types.length);
        run("join Steve op", "join Alex");
        for (String type : types) run("block world 0 64 0 " + type, "break Alex 0 64 0");
        // run resets out before each call, so out holds only the last break's output, which
        // contains the alert. Eight types are shown, with Stone x2 first, and the other two,
        // dispenser and TNT, become "+ 2 more...".
        assertTrue(out.toString().contains("Blocks broken:\\nStone x2\\nDirt x1\\nGrass block x1\\nFarmland x1\\nSand x1"
                + "\\nCobblestone x1\\nOak log x1\\nObsidian x1\\n+ 2 more...}"));
    }

    @Test
    void unreadableLinesOfIncidentsDbAreSkipped() throws Exception {
        // The server is stopped before the file is written, so the new start reads exactly these
        // lines.
        server.stop();
        // A world and a detail holding ';' and a line break check that the Base64 fields keep the
        // payload's split intact.
        String good = new Incident("Placed TNT", "w;1", 1, 2, 3, 4L, "a;b\nc").serialize();
        // Only the "x" line should load. The first line has no ';', the second has a type that the
        // Base64 decoder rejects for its '-' and '!', the "y" payload has two fields instead of
        // six or seven, and the last line is empty.
        Files.writeString(file("incidents.db").toPath(), String.join("\n", "no separator",
                "ea2df5ea-7e5b-3dbb-92e6-2c4b47b0bd84;not-base64!;d29ybGQ=;1;2;3;4", "x;" + good, "y;1;2", ""));
        startServer();
        // The incident is looked up under the line's key "x" exactly as written.
        Incident back = EnderWatch.getInstance().getIncidentLog().get("x").get(0);
        assertEquals("Placed TNT|w;1|1|2|3|4|a;b\nc",
                String.join("|", back.type, back.world, "" + back.x, "" + back.y, "" + back.z, "" + back.timestamp, back.detail));
        // getRecent(10) over all players returns one incident, so none of the other lines produced
        // an incident.
        assertEquals(1, EnderWatch.getInstance().getIncidentLog().getRecent(10).size());
    }

    @Test
    void everyTenthIncidentOfAPlayerIsSavedOffTheServerThread() throws Exception {
        run("join Alex");
        // Nine TNT placements still leave no incidents.db.
        for (int i = 0; i < 9; i++) run("place Alex TNT " + i + " 64 0");
        assertFalse(file("incidents.db").exists());
        // The tenth comes through GriefListener, the twentieth through ActivityListener.
        run("spawn END_CRYSTAL world 0 64 0");
        awaitLines(10);
        // Ten more placements bring him to twenty incidents.
        for (int i = 0; i < 10; i++) run("place Alex TNT " + i + " 64 1");
        awaitLines(20);
    }

    /**
     * The save runs on another thread, so this polls every 50 ms for up to 100 tries, about five
     * seconds, until the file holds exactly the expected line count, then asserts once so that a
     * timeout reports both counts.
     */
    private void awaitLines(int lines) throws Exception {
        for (int i = 0; i < 100 && !(file("incidents.db").exists()
                && Files.readAllLines(file("incidents.db").toPath()).size() == lines); i++) Thread.sleep(50);
        assertEquals(lines, Files.readAllLines(file("incidents.db").toPath()).size());
    }
}
