/*
 * Tests startup. A first start over an empty folder installs 21 bundled track files and builds
 * pack.zip with the expected entries, and a station made in that run must come back with its queue
 * after a restart over the same folder. A config whose max-radius is raised to 5000 must stop
 * initialization, leave the plugin disabled and write no state.yml.
 */
package fr.obrolor.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path folder;

    @Test void startsAndKeepsStateAcrossRestarts() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            assertTrue(s.log().contains("| 21 tracks | 0 stations |"), s.log());
            try (var files = Files.list(s.data.resolve("Music"))) { assertEquals(21, files.filter(f -> f.toString().endsWith(".txt")).count()); }
            try (ZipFile zip = new ZipFile(s.data.resolve("pack.zip").toFile())) {
                // The entries cover both namespaces: sounds under the plugin's own namespace and
                // sound overrides under minecraft.
                for (String entry : new String[]{"pack.mcmeta", "assets/musicreforged/sounds.json", "assets/minecraft/sounds.json", "assets/musicreforged/sounds/chill_segments/00063.ogg", "assets/minecraft/sounds/closer.ogg"})
                    assertNotNull(zip.getEntry(entry), entry);
            }
            // Station 3 is created here and closed with the server, so the second start can only
            // see it if it was persisted.
            s.run("music play Chill 3");
        }
        try (StandIn s = new StandIn(folder)) {
            assertTrue(s.run("music listStations").contains("#3 | 1 tracks | ordered"));
            assertEquals("Chill", s.plugin().state().stations.get(3).queue.get(0));
        }
    }

    @Test void refusesConfigPastItsLimits() throws Exception {
        try (StandIn s = new StandIn(folder, "max-radius: 512=>max-radius: 5000")) {
            assertTrue(s.log().contains("Initialization failed"));
            assertTrue(!s.plugin().isEnabled() && !Files.exists(s.data.resolve("state.yml")));
        }
    }
}
