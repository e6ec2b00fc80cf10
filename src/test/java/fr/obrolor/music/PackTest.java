/*
 * Tests the generated resource pack and the track library. The first test turns on the built-in
 * HTTP server and send-on-join through config replacements, checks the zip contents, fetches the
 * pack over HTTP, and follows the pack offer and status replies for a joining player. A reload
 * with a bad OGG file must then leave the old pack in place. The second test creates a track,
 * edits the track, config and state files on disk, and checks which changes a reload applies and
 * which it refuses.
 */
package fr.obrolor.music;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The resource pack and the track library with reload. */
class PackTest {
    @TempDir Path folder;

    @Test void buildsServesAndSendsThePack() throws Exception {
        // Each replacement is an "old=>new" text swap on the bundled config. Setting
        // join-delay-ticks to 2 makes the pack offer arrive within the 4 ticks advanced after the
        // join.
        try (StandIn s = new StandIn(folder, "serve: false=>serve: true", "send-on-join: false=>send-on-join: true", "join-delay-ticks: 40=>join-delay-ticks: 2")) {
            // The port is read back from the config because StandIn writes a free port there.
            String sha = s.plugin().pack().sha1(), base = "http://127.0.0.1:" + s.plugin().getConfig().getInt("resource-pack.port");
            try (ZipFile zip = new ZipFile(s.data.resolve("pack.zip").toFile())) {
                assertEquals("{\"pack\":{\"description\":\"Music Reforged — made by exampledev\",\"pack_format\":46}}", new String(zip.getInputStream(zip.getEntry("pack.mcmeta")).readAllBytes(), StandardCharsets.UTF_8));
                assertTrue(new String(zip.getInputStream(zip.getEntry("assets/musicreforged/sounds.json")).readAllBytes(), StandardCharsets.UTF_8).contains("\"reforged_segments/00000\":{\"sounds\":[{\"name\":\"musicreforged:reforged_segments/00000\",\"stream\":true}]}"));
            }
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<byte[]> get = http.send(HttpRequest.newBuilder(URI.create(base + "/pack.zip")).build(), HttpResponse.BodyHandlers.ofByteArray());
            // The bytes served over HTTP must hash to the same SHA-1 that the plugin reports and
            // sends to clients.
            assertEquals(sha, PackService.hex(MessageDigest.getInstance("SHA-1").digest(get.body())));
            HttpResponse<byte[]> head = http.send(HttpRequest.newBuilder(URI.create(base + "/pack.zip")).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
            // A HEAD request must answer 200 with an empty body, and its Content-Length must equal
            // the size of the GET body.
            assertTrue(head.statusCode() == 200 && head.body().length == 0 && head.headers().firstValue("Content-Length").get().equals(String.valueOf(get.body().length)));
            // Only /pack.zip is served, so any other path must return 404.
            assertEquals(404, http.send(HttpRequest.newBuilder(URI.create(base + "/other")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());

            s.run("join Alice");
            s.server.ticks(4);
            // The offered URL carries the SHA-1 as its v query value, and the same hash is also
            // sent on its own after "sha1".
            String sent = "[pack Alice] " + base + "/pack.zip?v=" + sha + " sha1 " + sha;
            assertTrue(s.log().contains(sent));
            assertTrue(s.run("as Alice music getPack").contains(sent));
            // The two status replies show what a player is told when the pack loads and when it is
            // declined.
            assertTrue(s.run("packstatus Alice SUCCESSFULLY_LOADED").contains("Audio pack loaded."));
            assertTrue(s.run("packstatus Alice DECLINED").contains("Pack not loaded."));

            // A non-OGG file under audio makes the reload fail. The next two checks show that the
            // SHA-1 and the bytes of pack.zip stay exactly as they were served.
            Files.writeString(s.data.resolve("audio/musicreforged/bad.ogg"), "not audio");
            assertTrue(s.run("music reload").contains("This file is not OGG: musicreforged/bad.ogg"));
            assertEquals(sha, s.plugin().pack().sha1());
            assertArrayEquals(get.body(), Files.readAllBytes(s.data.resolve("pack.zip")));
        }
    }

    @Test void createsAndReloadsTracks() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            s.run("music createSong Rain minecraft:weather.rain 5");
            assertTrue(Files.readString(s.data.resolve("Music/Rain.txt")).contains("Soundname:minecraft:weather.rain"));
            assertTrue(s.run("music listSongs").contains("Rain | 5.0 s"));
            // The name check ignores case, so "rain" clashes with the existing "Rain".
            assertTrue(s.run("music createSong rain minecraft:x 5").contains("This track already exists"));
            s.run("music play Rain 0");
            // The station is kept so that later checks can tell whether a reload replaced the
            // station object or kept it.
            Station running = s.plugin().state().stations.get(0);

            Files.writeString(s.data.resolve("Music/Rain.txt"), "Time:7\nSoundname:minecraft:weather.rain\n");
            Path config = s.data.resolve("config.yml");
            Files.writeString(config, Files.readString(config).replace("default-radius: 64", "default-radius: 32"));
            // These edits set the track length to 7 s, the default radius to 32 and the saved
            // radius of station 0 to 20. One reload must pick up all three.
            Files.writeString(s.data.resolve("state.yml"), Files.readString(s.data.resolve("state.yml")).replace("radius: 64", "radius: 20"));
            assertTrue(s.run("music reload").contains("Tracks, stations and pack reloaded"));
            // Tracks are looked up by their lower-case name, so "rain" finds the file Rain.txt.
            assertTrue(s.plugin().track("rain").seconds == 7 && s.plugin().getConfig().getInt("default-radius") == 32 && s.plugin().state().stations.get(0).radius == 20);

            // The successful reload replaced the station object, so the test takes it again before
            // the failing reloads.
            running = s.plugin().state().stations.get(0);
            String good = Files.readString(config);
            Files.writeString(config, good.replace("max-radius: 512", "max-radius: 16"));
            // A rejected config must leave the previous values in force, and the very same station
            // object must stay in place.
            assertTrue(s.run("music reload").contains("Invalid limits in config.yml"));
            assertTrue(s.plugin().getConfig().getInt("max-radius") == 512 && s.plugin().state().stations.get(0) == running);
            Files.writeString(config, good);
            // A track whose Time is NaN makes the whole reload fail. The station stays the same
            // object, and the broken track is not added to the library.
            Files.writeString(s.data.resolve("Music/Broken.txt"), "Time:NaN\n");
            assertTrue(s.run("music reload").contains("Invalid track Broken.txt"));
            assertTrue(s.plugin().state().stations.get(0) == running && !s.plugin().tracks().containsKey("broken"));
        }
    }
}
