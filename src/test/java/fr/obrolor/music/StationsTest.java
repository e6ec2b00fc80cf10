/*
 * Tests the command surface through the console, players and direct calls. It covers help, author
 * and status output, paged lists, queue editing and its limits, ownership and permission refusals,
 * and station removal that unbinds jukeboxes. It also covers tab completion and the quote-aware
 * joining of arguments.
 */
package fr.obrolor.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lists, station management and tab completion, through the console and players. */
class StationsTest {
    @TempDir Path folder;

    @Test void listsAndStatus() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            assertTrue(s.run("music").contains("/music play <track> <station>"));
            assertTrue(s.run("music author").contains("made by audiowright"));
            String status = s.run("music status");
            // Status is exactly three lines: the counts line, a line with the pack SHA-1, and one
            // more.
            assertEquals(3, status.lines().count());
            assertTrue(status.contains("21 tracks, 0 stations, 0 jukeboxes") && status.contains("SHA-1 " + s.plugin().pack().sha1()));
            // The 21 bundled tracks fill two pages, so page 3 is refused, and with no stations
            // only page 1 exists for stations.
            assertTrue(s.run("music listSongs 2").contains("Tracks | page 2/2"));
            assertTrue(s.run("music listSongs 3").contains("Maximum page: 2"));
            assertTrue(s.run("music listStations 2").contains("Maximum page: 1"));
            s.script("music play Reforged 0", "music addToQueue Chill 0");
            // Two ticks let station 0 start its first track, so only Reforged is marked as now
            // playing.
            s.server.ticks(2);
            String queue = s.run("music listStationSongs 0");
            assertTrue(queue.contains("[0] Reforged < now playing") && queue.contains("[1] Chill") && !queue.contains("Chill < now"), queue);
        }
    }

    @Test void managesStations() throws Exception {
        // The queue limit drops to 3 so that three adds fill it.
        try (StandIn s = new StandIn(folder, "max-queue-size: 500=>max-queue-size: 3")) {
            // removeFromQueue 1 0 removes index 1 of station 0, which is Chill.
            s.script("music play Reforged 0", "music addToQueue Chill 0", "music addToQueue Arcade 0", "music removeFromQueue 1 0");
            Station station = s.plugin().state().stations.get(0);
            assertEquals(List.of("Reforged", "Arcade"), station.queue);
            // removeFromStation matches the name without regard to case, so "arcade" removes
            // Arcade.
            s.script("music removeFromStation arcade 0", "music toggleRandomizeSongs 0", "music setRadius 0 96", "music pause 0");
            assertTrue(station.queue.equals(List.of("Reforged")) && station.shuffle && station.radius == 96 && station.paused);
            // clearQueue empties the queue but keeps the station.
            s.script("music resume 0", "music skip 0", "music clearQueue 0");
            assertTrue(!station.paused && station.queue.isEmpty() && s.plugin().state().stations.containsKey(0));
            // Quotes let a track name contain a space.
            s.run("music createSong \"My track\" minecraft:my_track 5");
            s.run("music play \"My track\" 0");
            assertEquals(List.of("My track"), station.queue);
            s.script("music addToQueue Chill 0", "music addToQueue Chill 0");
            assertTrue(s.run("music addToQueue Chill 0").contains("Playlist is full"));
            // With three queued tracks, the valid indexes are 0 to 2.
            assertTrue(s.run("music removeFromQueue 9 0").contains("Expected a number between 0 and 2"));
            assertTrue(s.run("music play Nothing 1").contains("Unknown track: Nothing"));
            // The radius must lie between 1 and the configured max-radius of 512.
            assertTrue(s.run("music setRadius 0 600").contains("Expected a number between 1 and 512"));
            s.script("join Bob");
            assertTrue(s.run("as Bob music pause 0").contains("You do not own this station"));
            // Playing on station 5, which does not exist, would create it and so needs the station
            // creation permission.
            assertTrue(s.run("as Bob music play Chill 5").contains("Station creation permission required"));
            RadioBox box = new RadioBox("world", 1, 2, 3, station.owner); box.station = 0; box.active = true;
            s.plugin().state().boxes.put(box.key(), box);
            // Removing a station unbinds every box tuned to it, setting the box station to -1 and
            // turning the box off.
            s.run("music removeStation 0");
            assertTrue(!s.plugin().state().stations.containsKey(0) && box.station == -1 && !box.active);
        }
    }

    @Test void completesTabs() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            s.script("music play Reforged 4", "join Alice");
            // Completion offers the subcommands that start with the typed prefix.
            assertEquals("[tab] playlist play playOnce", s.run("tab music pl"));
            assertEquals("[tab] Chill", s.run("tab Alice music play Ch"));
            assertEquals("[tab] station volume global local on off", s.run("tab music box "));
            assertEquals("[tab] 4", s.run("tab music pause "));
            assertEquals("[tab] 4", s.run("tab music box station "));
            Commands commands = new Commands(s.plugin());
            // The completer is built directly and given a sender without any right, so it must
            // suggest nothing.
            assertTrue(s.server.call(() -> commands.onTabComplete(new Refused(), null, "music", new String[]{""})).isEmpty());
        }
    }

    /** A sender without any right. */
    static final class Refused implements org.bukkit.command.CommandSender {
        public void sendMessage(String message) {}
        /**
         * Every permission check fails, so each guarded command and completion is refused.
         */
        public boolean hasPermission(String name) { return false; }
        public String getName() { return "Refused"; }
    }

    /**
     * quoted joins words from an opening quote to a closing quote into one argument and drops the
     * quotes.
     */
    @Test void quotedArguments() {
        assertEquals(List.of("play", "My track", "3"), List.of(Commands.quoted(new String[]{"play", "\"My", "track\"", "3"})));
        // Blank and empty arguments are dropped.
        assertEquals(0, Commands.quoted(new String[]{" ", ""}).length);
        // An opening quote that is never closed throws IllegalArgumentException.
        assertEquals("Unclosed quotation marks", assertThrows(IllegalArgumentException.class, () -> Commands.quoted(new String[]{"\"open"})).getMessage());
    }
}
