/*
 * Drives the /enderwatch command through console lines on a fresh in-memory server for each test
 * and checks the printed text. A console sender gets plain lines, while a player gets "[to Name]"
 * lines that carry their click and hover text. Most tests first create incidents, either by
 * playing placements through the tnt helper or by adding Incident objects straight to the plugin's
 * IncidentLog, then read them back through history or recent with a small page-size. Access comes
 * from the word after a name in a join line, so the same subcommand can be compared for an
 * operator, an EnderWatch holder, an EnderWatch.* holder and a player with no grant.
 */
package com.renledex.enderwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The jobs of /enderwatch, then the rules they rest on. */
class CommandJobsTest extends ServerTest {

    /** Alex places TNT at x = 0, 1, 2 ...; the newest is listed first. */
    private void tnt(int count) {
        // Steve is an operator, Mod holds the EnderWatch node and Alex holds nothing, so every
        // test built on this helper can compare the three levels.
        run("join Steve op", "join Mod EnderWatch", "join Alex");
        // With count 3 the placements sit at x = 0, 1 and 2, so #1, the newest, is the one at x =
        // 2.
        for (int x = 0; x < count; x++) run("place Alex TNT " + x + " 64 0");
        set("page-size", 2);
    }

    @Test
    void historyPagesAPlayersIncidentsNewestFirst() {
        // With three incidents and two per page, page 1 holds #1 at x = 2 and #2 at x = 1, and #3
        // at x = 0 moves to page 2, which is why "#3" must be absent here.
        tnt(3);
        String console = run("ew history Alex");
        assertTrue(console.contains("EnderWatch History: Alex (3 incidents)"));
        assertTrue(console.contains("#1 Placed TNT — ") && console.contains("[2, 64, 0] [world]"));
        assertTrue(console.contains("#2 Placed TNT") && !console.contains("#3"));

        // Alex is offline and typed in lower case, yet his history is still expected; the teleport
        // click names the viewer, Mod, and the default world "world" maps to the overworld key.
        String player = run("quit Alex", "as Mod ew history alex 2");
        assertTrue(player.contains("[to Mod] #3 Placed TNT — "));
        // The doubled backslash is the literal two characters that Server.send prints for each
        // line break in hover text.
        assertTrue(player.contains("[0, 64, 0] [world] {click: /execute in minecraft:overworld run tp Mod 0 64 0}"
                + " {hover: Click to teleport to 0, 64, 0\\nWorld: world}"));
        // On page 2 only page 1 is a link, and it is built with the stored name "Alex" rather than
        // the "alex" that was typed.
        assertTrue(player.contains("[to Mod] Page: [1] [2]  {click: /enderwatch history Alex 1} {hover: Go to page 1}"));

        assertTrue(run("ew history").contains("Usage: /enderwatch history <player> [page]"));
        assertTrue(run("ew history Nobody").contains("Player not found: Nobody"));
        // Alex left at the quit above, and an "as" line only finds online players, so he must join
        // again; a join with no grant leaves him with none.
        run("join Alex");
        assertTrue(run("as Alex ew history Alex").contains("[to Alex] [EnderWatch] No permission."));
    }

    @Test
    void recentListsEveryPlayerNewestFirst() {
        run("join Steve op", "join Alex", "join Bob");
        // Incidents go straight into the log with timestamps of 1000, 2000 and 3000 ms, so the
        // order is fixed without placing blocks: #1 is Alex's at x = 3, #2 is Bob's at x = 2 and
        // #3 is Alex's at x = 1.
        IncidentLog log = EnderWatch.getInstance().getIncidentLog();
        for (int i = 1; i <= 3; i++) {
            String who = i == 2 ? "Bob" : "Alex";
            log.add(Bukkit.getPlayerExact(who).getUniqueId().toString(), new Incident("Placed TNT", "world", i, 64, 0, i * 1000L));
        }
        set("page-size", 2);
        String first = run("ew recent");
        assertTrue(first.contains("(3 logged)"));
        assertTrue(first.indexOf("#1 Alex: Placed TNT") < first.indexOf("#2 Bob: Placed TNT"));
        // #3 has a timestamp 1000 ms after the epoch, so the expected date is 1970-01-01.
        assertTrue(run("ew recent 2").contains("#3 Alex: Placed TNT — 1970-01-01"));
        // Page 2 holds only #3, so Steve's teleport click goes to x = 1.
        String player = run("as Steve ew recent 2");
        assertTrue(player.contains("{click: /execute in minecraft:overworld run tp Steve 1 64 0}"));
        assertTrue(player.contains("Page: [1] [2]  {click: /enderwatch recent 1} {hover: Go to page 1}"));
    }

    @Test
    void clearAsksFirstThenClearsAndSaves() throws Exception {
        tnt(2);
        // The first clear only stages the request, and the identical second line confirms it.
        assertTrue(run("ew clear Alex").contains("Are you sure you want to clear Alex's entire history?"));
        assertTrue(run("ew clear Alex").contains("Alex's history has been cleared."));
        // The restart reloads the plugin from the same temp folder, so "(0 incidents)" shows that
        // the cleared state was saved and not only held in memory.
        restart();
        assertTrue(run("ew history Alex").contains("(0 incidents)"));
        assertTrue(run("ew clear Alex").contains("Are you sure"));
        // A staging lasts 600 ticks, thirty seconds at 20 ticks a second: nothing prints for 599
        // ticks, and the 600th tick prints the expiry notice.
        assertEquals("", tick(599));
        assertTrue(tick(1).contains("Clear confirmation expired."));
    }

    @Test
    void debugTogglesDebugLines() {
        run("join Alex");
        // Repeating the subcommand toggles debug mode, and while it is on each saved incident adds
        // an INFO line naming the player.
        assertTrue(run("ew debug").contains("Debug mode ENABLED."));
        assertTrue(run("place Alex TNT 0 64 0").contains("[INFO] [EnderWatch] [DEBUG] Incident saved for Alex"));
        assertTrue(run("ew debug").contains("Debug mode DISABLED."));
        assertFalse(run("place Alex TNT 0 64 0").contains("[DEBUG]"));
    }

    @Test
    void reloadReadsTheEditedFile() throws Exception {
        // tnt-place is switched off in the file on disk rather than through set, so the silence
        // after the reload shows that the file was read again; the join line itself prints
        // nothing.
        Files.writeString(file("config.yml").toPath(), read("config.yml").replace("tnt-place: true", "tnt-place: false"));
        assertTrue(run("ew reload").contains("Config reloaded successfully."));
        assertEquals("", run("join Alex", "place Alex TNT 0 64 0"));
    }

    @Test
    void updateConfigAddsMissingKeysAndKeepsValues() throws Exception {
        // Two keys are deleted, page-size and the indented lag-grief.track-crops, and
        // ignore-creative is edited, so the update must add exactly two keys and keep the edited
        // value true.
        Files.writeString(file("config.yml").toPath(), read("config.yml").replace("page-size: 5\n", "")
                .replace("  track-crops: false\n", "").replace("ignore-creative: false", "ignore-creative: true"));
        run("ew reload");
        assertTrue(run("ew updateconfig").contains("2 missing key(s) added and config reloaded."));
        String saved = read("config.yml");
        assertTrue(saved.contains("page-size: 5") && saved.contains("  track-crops: false") && saved.contains("ignore-creative: true"));
        assertTrue(EnderWatch.getInstance().getConfig().contains("lag-grief.track-crops"));
        assertTrue(run("ew updateconfig").contains("Already up-to-date! No missing keys found."));
    }

    @Test
    void versionShowsVersionAuthorAndApi() {
        assertTrue(run("ew version").contains("Version: 1.0.0  |  Author: Renledex  |  API: 1.21"));
    }

    @Test
    void helpShowsAdminLinesOnlyToEnderWatchStar() {
        // The console with no subcommand, Alex with an unknown one and Admin with the full label
        // all get help; the clear line appears only for EnderWatch.*, while Alex, who has no
        // grant, still sees the read-only lines.
        run("join Alex", "join Admin EnderWatch.*");
        assertTrue(run("ew").contains("/ew version — Show plugin version info"));
        String help = run("as Alex ew nothing");
        assertTrue(help.contains("/ew recent [page]") && !help.contains("/ew clear"));
        assertTrue(run("as Admin enderwatch").contains("/ew clear <player>"));
    }

    @Test
    void tabCompletionOffersSubcommandsAndPlayers() {
        // abe joins and quits, so he is known only as an offline player, yet he is offered after
        // Steve and Mod in join order.
        run("join Steve op", "join Mod EnderWatch", "join abe", "quit abe");
        // The operator is offered all seven subcommands, Mod only the two read-only ones, and the
        // console's "C" matches clear regardless of case.
        assertEquals("[history, recent, clear, debug, reload, updateconfig, version]\n", run("tab Steve ew "));
        assertEquals("[history, recent]\n", run("tab Mod ew "));
        assertEquals("[clear]\n", run("tab console ew C"));
        assertEquals("[Steve, Mod, abe]\n[Steve, Mod, abe]\n", run("tab Steve ew history ", "tab Steve ew clear "));
        // "A" matches only abe; recent takes a page rather than a player, so it offers nothing.
        assertEquals("[abe]\n", run("tab Steve ew clear A"));
        assertEquals("[]\n", run("tab Steve ew recent "));
    }

    @Test
    void pagesClampIntoRange() {
        // Five incidents at two per page make three pages. A word that is not a number and 0 both
        // land on page 1, 9 lands on page 3, which holds only #5, and recent clamps -3 and 9 the
        // same way.
        tnt(5);
        assertTrue(run("ew history Alex x").contains("#1 Placed TNT"));
        assertTrue(run("ew history Alex 0").contains("#1 Placed TNT"));
        String last = run("ew history Alex 9");
        assertTrue(last.contains("#5 Placed TNT") && !last.contains("#4"));
        assertTrue(run("ew recent -3").contains("#1 Alex"));
        assertTrue(run("ew recent 9").contains("#5 Alex"));
    }

    @Test
    void teleportClicksNameTheDimensionOfEachWorld() {
        // The added world "mine" is keyed by its own lower-case name, so its clicks must name
        // "mine", while the nether and the end keep their vanilla keys.
        run("join Steve op", "world mine");
        String[][] worlds = {{"world_nether", "the_nether"}, {"world_the_end", "the_end"}, {"mine", "mine"}};
        for (String[] w : worlds) {
            // Steve stands at (0, 64, 0) in each world and the crystal at (1, 64, 1) is about 1.7
            // blocks away, so it becomes his incident and its alert carries his teleport click.
            run("tp Steve " + w[0] + " 0 64 0");
            // The alert's click is built by GriefListener, the history's below by the command.
            assertTrue(run("spawn END_CRYSTAL " + w[0] + " 1 64 1").contains("{click: /execute in minecraft:" + w[1] + " run"), w[0]);
        }
        // "gone" is not a loaded world, and its click is expected to fall back to the overworld.
        EnderWatch.getInstance().getIncidentLog().add(Bukkit.getPlayerExact("Steve").getUniqueId().toString(),
                new Incident("Placed Lava", "gone", 1, 64, 1, System.currentTimeMillis()));
        set("page-size", 10);
        String history = run("as Steve ew history Steve");
        for (String[] w : worlds) {
            assertTrue(history.contains("[" + w[0] + "] {click: /execute in minecraft:" + w[1] + " run tp Steve 1 64 1}"), w[0]);
        }
        assertTrue(history.contains("[gone] {click: /execute in minecraft:overworld run tp Steve 1 64 1}"));
    }

    @Test
    void clearConfirmsOnlyTheSameTargetAndExpiresOnlyItsOwnStaging() {
        // Alex's clear is staged first and Steve's then replaces it, so the second "clear Alex"
        // stages again instead of confirming; all three stagings start on the same tick.
        tnt(1);
        run("ew clear Alex");
        assertTrue(run("ew clear Steve").contains("Are you sure you want to clear Steve's"));
        assertTrue(run("ew clear Alex").contains("Are you sure you want to clear Alex's"));
        // The stagings of Alex and Steve expire first, but only the latest one is pending.
        assertEquals("", tick(599));
        // 599 plus 2 ticks passes the 600-tick limit of all three stagings, yet only one expiry
        // notice prints, and Alex keeps his single incident.
        assertEquals(1, count(tick(2), "Clear confirmation expired."));
        assertTrue(run("ew history Alex").contains("(1 incident)"));
    }

    @Test
    void permissionsSplitReadOnlyFromAdmin() {
        // Each read-only subcommand is refused only to Alex, each admin subcommand is refused to
        // Alex and Mod, and Admin passes all of them; the check looks only for the refusal text,
        // not for a useful result.
        run("join Alex", "join Mod EnderWatch", "join Admin EnderWatch.*");
        String[] reading = {"history Alex", "recent"};
        String[] admin = {"clear Alex", "debug", "reload", "updateconfig", "version"};
        for (String sub : reading) {
            assertTrue(run("as Alex ew " + sub).contains("No permission."), sub);
            assertFalse(run("as Mod ew " + sub).contains("No permission."), sub);
            assertFalse(run("as Admin ew " + sub).contains("No permission."), sub);
        }
        for (String sub : admin) {
            assertTrue(run("as Alex ew " + sub).contains("No permission."), sub);
            assertTrue(run("as Mod ew " + sub).contains("No permission."), sub);
            assertFalse(run("as Admin ew " + sub).contains("No permission."), sub);
        }
    }
}
