/*
 * Tests the one-time import of legacy data and the admin diagnostic commands, each against a
 * server started through StandIn on a JUnit temporary folder. The legacy helper writes an old
 * config with one station and one jukebox plus one track file. Tests then start the server once or
 * twice over the same folder, so files written by one run are read by the next. The
 * musicreforged.test system property gates the diagnostics and is cleared after every test.
 */
package fr.obrolor.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The legacy import on first start and the test-server diagnostics. */
class ChecksTest {
    /**
     * JUnit gives each test a new empty folder, so every test starts without state.yml, backups or
     * an earlier import.
     */
    @TempDir Path folder;

    /**
     * Some tests set this property, and clearing it keeps it from reaching later tests in the same
     * JVM, where the diagnostics would then run instead of refusing.
     */
    @AfterEach void clearProperty() { System.clearProperty("musicreforged.test"); }

    /**
     * Writes a legacy layout under plugins/Music with station 88, which holds the track
     * LegacySong, and one active jukebox at world 10,64,10 tuned to that station and owned by a
     * player name. The caller supplies the track text, so a test can give a valid file or a broken
     * one.
     */
    private void legacy(String track) throws Exception {
        Path old = folder.resolve("plugins/Music");
        Files.createDirectories(old.resolve("Music"));
        Files.writeString(old.resolve("config.yml"), String.join("\n", "Loop:", "  '88':", "    p: 19cd46b4-5227-3575-9cbf-64f1bc95421f", "    s: LegacySong", "    r: 2", "    rand: true",
                "Jukeboxes:", "  '0':", "    location:", "      ==: org.bukkit.Location", "      world: world", "      x: 10.0", "      y: 64.0", "      z: 10.0",
                "    owner: Alice", "    volume: -1", "    station: 88", "    active: true", ""));
        Files.writeString(old.resolve("Music/LegacySong.txt"), track);
    }

    /**
     * The second start over the same folder must not import again, even though plugins/Music is
     * still there. Removing station 88 in the first run lets the second run show that the legacy
     * data was not read back in.
     */
    @Test void importsLegacyDataOnce() throws Exception {
        legacy("Time:0.13\nSongname:legacysong\n[&&END&&]\n");
        System.setProperty("musicreforged.test", "true");
        try (StandIn s = new StandIn(folder)) {
            assertTrue(s.log().contains("Legacy Music imported: 1 stations, 1 jukeboxes"));
            assertTrue(s.run("music migrationcheck").contains("MIGRATION PASS"), s.log());
            RadioBox box = s.plugin().state().boxes.get("world:10:64:10");
            // The legacy owner is only a name, so the import must turn it into the name-based UUID
            // built from "OfflinePlayer:" followed by that name.
            assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)), box.owner);
            // The import copies the legacy track into a folder under backups. The test takes the
            // first listed entry, so it expects exactly one backup folder there.
            try (var backups = Files.list(s.data.resolve("backups"))) { assertTrue(Files.exists(backups.findFirst().get().resolve("LegacySong.txt"))); }
            s.run("music removeStation 88");
        }
        try (StandIn s = new StandIn(folder)) {
            assertFalse(s.log().contains("Legacy Music imported"));
            assertFalse(s.plugin().state().stations.containsKey(88));
        }
    }

    /**
     * A track whose Time is NaN must stop startup before anything is written, so neither state.yml
     * nor the migration-complete marker may exist afterwards.
     */
    @Test void brokenLegacyTrackWritesNothing() throws Exception {
        legacy("Time:NaN\n");
        try (StandIn s = new StandIn(folder)) {
            assertTrue(s.log().contains("Initialization failed"));
            assertFalse(Files.exists(s.data.resolve("state.yml")) || Files.exists(s.data.resolve("migration-complete")));
        }
    }

    /**
     * The diagnostics must refuse while the property is unset, then refuse a non-admin player, and
     * then pass for the console. A second start over the same folder checks persistence and writes
     * protocol.json.
     */
    @Test void runsTheDiagnostics() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            assertTrue(s.run("music selftest").contains("This command is restricted to the test server"));
            System.setProperty("musicreforged.test", "true");
            // This player joins only to send the command without operator rights, and quits before
            // the console runs it.
            s.run("join Bob");
            assertTrue(s.run("as Bob music selftest").contains("Administrator permission required"));
            s.run("quit Bob");
            assertTrue(s.run("music selftest").contains("SELFTEST PASS"), s.log());
            s.script("join Alice", "music playercheck Alice");
            // The player check finishes over later ticks, so the test advances 42 ticks before
            // reading the log.
            s.server.ticks(42);
            assertTrue(s.log().contains("PLAYERTEST PASS"), s.log());
        }
        try (StandIn s = new StandIn(folder)) {
            assertTrue(s.run("music persistcheck").contains("PERSISTENCE PASS"), s.log());
            assertTrue(s.run("music protocolinfo").contains("PROTOCOL INFO READY"));
            assertTrue(Files.readString(s.data.resolve("protocol.json")).contains("\"game_serverbound\":{\"minecraft:accept_teleportation\":0"));
        }
    }
}
