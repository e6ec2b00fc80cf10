/*
 * Tests the web administration end to end over real HTTP. signIn() starts a StandIn in a temporary
 * folder, runs "music admin" and splits the printed link into a base address and a bearer token,
 * which later calls send. administersThroughThePage() checks static files, refused access and the
 * origin check, then checks each API section against the chat commands. importsAudio() gives
 * ffmpeg-made tones to the importer, polls the job list, and checks that failed imports leave no
 * files behind.
 */
package fr.obrolor.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web administration and the audio importer, through the HTTP API as the page calls it. */
class AdminTest {
    /**
     * Each test gets a fresh folder, which signIn() hands to StandIn.
     */
    @TempDir Path folder;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Set by signIn(); get() and post() send the stored token, and every call resolves its path
     * against base.
     */
    private String base, token;

    /**
     * A null auth or origin leaves that header out, which is how the tests make calls without a
     * token and without an Origin.
     */
    private HttpResponse<String> call(String method, String path, String auth, String origin, HttpRequest.BodyPublisher body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + path)).method(method, body);
        if (auth != null) r.header("Authorization", "Bearer " + auth);
        if (origin != null) r.header("Origin", origin);
        return http.send(r.build(), HttpResponse.BodyHandlers.ofString());
    }
    private HttpResponse<String> get(String path) throws Exception { return call("GET", path, token, null, HttpRequest.BodyPublishers.noBody()); }
    private HttpResponse<String> post(String path, String json) throws Exception { return call("POST", path, token, null, HttpRequest.BodyPublishers.ofString(json)); }

    private StandIn signIn(String... settings) throws Exception {
        StandIn s = new StandIn(folder, settings);
        // Keeps only the first http address in the command output; (?s) lets the match cross line
        // breaks.
        String link = s.run("music admin").replaceFirst("(?s).*?(http://\\S+).*", "$1");
        base = link.substring(0, link.indexOf("/#token="));
        // The token is everything after "#token=", which is 7 characters long.
        token = link.substring(link.indexOf("#token=") + 7);
        assertEquals("http://127.0.0.1:" + s.plugin().getConfig().getInt("admin.port"), base);
        return s;
    }

    @Test void administersThroughThePage() throws Exception {
        try (StandIn s = signIn()) {
            assertTrue(get("/").body().contains("<script src=\"/app.js\" defer></script>"));
            assertEquals(200, get("/app.js").statusCode());
            assertEquals(404, get("/nothing").statusCode());
            // A call with no token and a call with a wrong token both get 403.
            assertEquals(403, call("GET", "/api/state", null, null, HttpRequest.BodyPublishers.noBody()).statusCode());
            assertEquals(403, call("GET", "/api/state", "wrong", null, HttpRequest.BodyPublishers.noBody()).statusCode());
            String state = get("/api/state").body();
            assertTrue(state.contains("\"id\":\"WindowsXP\"") && state.contains("\"events\":[\"COMBAT\",\"BOSS\",\"BIOME\",\"JOIN\",\"DEATH\",\"RESPAWN\"]"));
            // A request from a different origin is refused even with a valid token, while the same
            // body sent with the base as origin succeeds.
            HttpResponse<String> foreign = call("POST", "/api/playlists", token, "http://elsewhere.test", HttpRequest.BodyPublishers.ofString("{\"op\":\"create\",\"name\":\"Evening\"}"));
            assertTrue(foreign.statusCode() == 403 && foreign.body().contains("Origin rejected"));
            assertEquals(200, call("POST", "/api/playlists", token, base, HttpRequest.BodyPublishers.ofString("{\"op\":\"create\",\"name\":\"Evening\"}")).statusCode());
            post("/api/playlists", "{\"op\":\"add\",\"station\":\"Evening\",\"track\":\"Chill\"}");
            // Evening was the first playlist, so it has station 0, and the zone and rule name it
            // by that number.
            post("/api/zones", "{\"name\":\"hall\",\"station\":0,\"world\":\"world\",\"x1\":0,\"y1\":0,\"z1\":0,\"x2\":9,\"y2\":9,\"z2\":9}");
            // The rule leaves out selector, seconds and priority, and the trigger list below shows
            // the selector defaulting to *.
            post("/api/rules", "{\"id\":\"fight\",\"event\":\"COMBAT\",\"station\":0}");
            post("/api/discs", "{\"id\":\"d1\",\"track\":\"Arcade\"}");
            assertTrue(s.run("music playlist list").contains("Evening (#0) : 1 tracks"));
            assertTrue(s.run("music zone list").contains("hall : world, station 0"));
            assertTrue(s.run("music trigger list").contains("fight : COMBAT / * -> station 0"));
            assertTrue(s.run("music disc list").contains("d1 : Arcade"));
            // Index 5 in a one-track playlist is out of range and comes back as a 400 JSON error.
            HttpResponse<String> bad = post("/api/playlists", "{\"op\":\"remove\",\"station\":\"Evening\",\"index\":5}");
            assertTrue(bad.statusCode() == 400 && bad.body().equals("{\"error\":\"Invalid index\"}"));
            // The served audio begins with the Ogg page signature.
            assertTrue(get("/api/audio?id=Chill").body().startsWith("OggS"));
        }
    }

    @Test void importsAudio() throws Exception {
        Path ogg = folder.resolve("tone.ogg"), mp3 = folder.resolve("tone.mp3"), longer = folder.resolve("long.ogg");
        ffmpeg("sine=duration=1.6", ogg); ffmpeg("sine=duration=1", mp3); ffmpeg("sine=duration=3", longer);
        // The setting text lowers max-duration-seconds from 600 to 2, so the 3-second file below
        // is refused while the 1.6-second one fits.
        try (StandIn s = signIn("max-duration-seconds: 600=>max-duration-seconds: 2")) {
            assertEquals(202, call("POST", "/api/import?name=Tone&type=ogg", token, null, HttpRequest.BodyPublishers.ofFile(ogg)).statusCode());
            assertTrue(waitForJob().contains("\"status\":\"done\""));
            Track tone = s.plugin().track("Tone");
            // At four segments a second, as the Beep check below states, 1.6 s gives ceil(6.4) = 7
            // segments, numbered 00000 to 00006.
            assertEquals(7, tone.segments);
            Path audio = s.data.resolve("audio/" + tone.sound.replace(':', '/'));
            assertTrue(Files.exists(Path.of(audio + ".ogg")) && Files.exists(Path.of(audio + "_segments/00006.ogg")));
            assertTrue(get("/api/state").body().contains("\"pack\":\"" + s.plugin().pack().sha1() + "\"") && !s.plugin().pack().sha1().isEmpty());
            s.script("join Alice", "as Alice music listen Tone");
            assertTrue(s.run("hear Alice").contains(tone.sound + "_segments/00000"));
            call("POST", "/api/import?name=Beep&type=mp3", token, null, HttpRequest.BodyPublishers.ofFile(mp3));
            assertTrue(waitForJob().contains("\"status\":\"done\""));
            Track beep = s.plugin().track("Beep");
            assertEquals((int) Math.ceil(beep.seconds * 4), beep.segments);

            // Each failure below must leave this file count in the audio folder and an empty
            // staging folder.
            long files = count(s.data.resolve("audio"));
            assertTrue(post("/api/import?name=Empty&type=ogg", "").body().contains("File is empty or too large"));
            assertTrue(post("/api/import?name=Wave&type=wav", "RIFF").body().contains("Choose an OGG or MP3 file"));
            // Track names clash ignoring case, so "tone" fails against "Tone".
            call("POST", "/api/import?name=tone&type=ogg", token, null, HttpRequest.BodyPublishers.ofFile(ogg));
            assertTrue(waitForJob().contains("This track name is already in use"));
            call("POST", "/api/import?name=Long&type=ogg", token, null, HttpRequest.BodyPublishers.ofFile(longer));
            assertTrue(waitForJob().contains("Maximum duration: 2 seconds"));
            assertEquals(files, count(s.data.resolve("audio")));
            assertEquals(0, count(s.data.resolve("import-staging")));
            assertFalse(s.plugin().tracks().containsKey("long"));
        }
    }

    private static void ffmpeg(String source, Path out) throws Exception {
        // The test fails unless ffmpeg exits with 0; lavfi builds a sine tone of the given
        // duration.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", source, out.toString()).inheritIO().start().waitFor());
    }
    private static long count(Path dir) throws Exception { try (Stream<Path> all = Files.walk(dir)) { return all.filter(Files::isRegularFile).count(); } }

    /** The newest job once it is done or failed. */
    private String waitForJob() throws Exception {
        // Polls up to 300 times at 100 ms intervals, about 30 seconds, until no job reads queued
        // or processing.
        for (int i = 0; i < 300; i++) {
            String jobs = get("/api/jobs").body();
            if (!jobs.contains("queued") && !jobs.contains("processing")) return jobs;
            Thread.sleep(100);
        }
        throw new AssertionError("Import did not end");
    }
}
