/*
 * Runs an embedded HTTP server that serves a bundled browser admin page, the resource pack archive
 * and a JSON API for tracks, playlists, zones, rules, discs and pack builds. login hands out a
 * sign-in link carrying a random bearer token stored in the shared sessions map; each API call is
 * matched by auth, then rechecked by authorize on the server's main thread through sync before any
 * work runs. handle routes static files, read-only GETs, uploads passed to the importer, and other
 * POSTs dispatched to action, and turns exceptions into 403, 400 or 500 JSON errors. start must
 * run before login can produce a link, and close stops the server and drops every session.
 */
package fr.obrolor.music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.obrolor.music.internal.gson.Gson;
import fr.obrolor.music.internal.gson.JsonObject;
import fr.obrolor.music.internal.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Token-protected administration API for audio imports and studio management. */
public final class AdminServer implements AutoCloseable {
    /**
     * owner is the signing-in player's UUID, or null when the link was issued to a non-player
     * sender such as the console; expires is an epoch-millisecond deadline.
     */
    private static final class Session { UUID owner; long expires; }

    private final MusicReforged p;
    private final Gson gson = new Gson();
    /**
     * Keyed by the bearer token; a concurrent map because login and the HTTP worker threads both
     * read and change it.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * server and executor stay null until start runs with admin enabled; baseUrl and close test
     * for that.
     */
    private HttpServer server;
    private ExecutorService executor;

    public AdminServer(MusicReforged p) { this.p = p; }

    public void start() throws IOException {
        // With admin.enabled false the server stays null, so baseUrl returns an empty string and
        // login refuses to issue links.
        if (!p.getConfig().getBoolean("admin.enabled", true)) return;
        String bind = p.getConfig().getString("admin.bind", "127.0.0.1");
        int port = p.getConfig().getInt("admin.port", 8125);
        server = HttpServer.create(new InetSocketAddress(bind, port), 16);
        // Four daemon worker threads with a 16-slot queue: with 4 running and 16 waiting, the next
        // request is refused by the executor's default abort policy.
        executor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(16), r -> { Thread t = new Thread(r, "MusicReforged-Admin"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        // One context covers every path; all routing happens inside handle.
        server.createContext("/", this::handle);
        server.start();
        p.getLogger().info("Audio administration: " + bind + ":" + port + " (sign in with /music admin)");
    }

    public String baseUrl() {
        if (server == null) return "";
        String publicUrl = p.getConfig().getString("admin.public-url", "").trim();
        // A configured public URL wins; one trailing slash is stripped, so a value ending in
        // "/music/" becomes "/music".
        if (!publicUrl.isEmpty()) return publicUrl.replaceAll("/$", "");
        String bind = p.getConfig().getString("admin.bind", "127.0.0.1");
        // A wildcard bind has no address a browser could use, so without a public URL login cannot
        // build a link.
        if (bind.equals("0.0.0.0") || bind.equals("::")) return "";
        return "http://" + bind + ":" + p.getConfig().getInt("admin.port", 8125);
    }

    public String login(CommandSender sender) {
        if (!p.admin(sender)) throw new IllegalArgumentException("Administrator permission required");
        String base = baseUrl();
        if (base.isEmpty()) throw new IllegalArgumentException("Enable admin.enabled and configure admin.public-url for remote administration");
        // 32 random bytes encode to a 43-character URL-safe Base64 token with no padding.
        byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        Session session = new Session();
        session.owner = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        // 30 minutes, i.e. 30 × 60,000 = 1,800,000 ms from now.
        session.expires = System.currentTimeMillis() + 30 * 60_000L;
        // Expired sessions are pruned first; if more than 100 live ones still remain, all are
        // cleared, so earlier links stop working.
        sessions.entrySet().removeIf(e -> e.getValue().expires < System.currentTimeMillis());
        if (sessions.size() > 100) sessions.clear();
        sessions.put(token, session);
        // The token rides in the URL fragment, which a browser keeps out of the request line; API
        // calls carry it in the Authorization header read by auth.
        return base + "/#token=" + token;
    }

    private Session auth(HttpExchange exchange) {
        String h = exchange.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) throw new SecurityException("Sign-in required. Run /music admin in-game or in the console.");
        // substring(7) drops the seven characters of "Bearer " and leaves the token.
        Session found = sessions.get(h.substring(7));
        // An expired session is refused here but stays in the map until a later login prunes it.
        if (found == null || found.expires < System.currentTimeMillis()) throw new SecurityException("Session expired. Run /music admin again.");
        return found;
    }

    /**
     * Sessions issued to the console (null owner) are limited only by expiry; player sessions also
     * need that player online and still passing p.admin on every check.
     */
    private void authorize(Session session) {
        if (session.expires < System.currentTimeMillis()) throw new SecurityException("Session expired");
        if (session.owner != null) {
            Player owner = Bukkit.getPlayer(session.owner);
            if (owner == null || !owner.isOnline() || !p.admin(owner)) throw new SecurityException("Administrator is offline or permission was revoked");
        }
    }
    private <T> T sync(Callable<T> work) throws Exception {
        // This blocks a worker thread for up to 15 seconds waiting on the server tick; work that
        // has not started by then is cancelled and the timeout surfaces as a 500. Work that has
        // started is waited for.
        Future<T> task = Bukkit.getScheduler().callSyncMethod(p, work);
        // An exception thrown inside work arrives as ExecutionException, which handle unwraps to
        // choose the status.
        try { return task.get(15, TimeUnit.SECONDS); } catch (TimeoutException e) { if (task.cancel(false)) throw e; return task.get(); }
    }

    /**
     * A key without "=" maps to an empty string and a repeated key keeps its last value:
     * "id=a&id=b&x" gives id=b and x="".
     */
    private Map<String, String> query(URI uri) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (uri.getRawQuery() == null) return result;
        for (String pair : uri.getRawQuery().split("&")) {
            String[] s = pair.split("=", 2); result.put(URLDecoder.decode(s[0], "UTF-8"), s.length == 2 ? URLDecoder.decode(s[1], "UTF-8") : "");
        }
        return result;
    }

    private byte[] read(HttpExchange e, int max) throws IOException {
        String length = e.getRequestHeaders().getFirst("Content-Length");
        // The declared length rejects oversize bodies before any reading; a non-numeric value
        // throws NumberFormatException, a subclass of IllegalArgumentException, so handle answers
        // 400.
        if (length != null && Long.parseLong(length) > max) throw new IllegalArgumentException("File is too large");
        if (e.getRequestHeaders().getFirst("Content-Encoding") != null) throw new IllegalArgumentException("Compressed uploads are not accepted");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int n;
        while ((n = e.getRequestBody().read(buffer)) >= 0) {
            // The running total is also enforced because Content-Length may be absent; with max
            // 1000, holding 996 bytes and reading 8 more fails at 1004 before writing.
            if (data.size() + n > max) throw new IllegalArgumentException("File is too large");
            data.write(buffer, 0, n);
        }
        return data.toByteArray();
    }

    private void send(HttpExchange e, int status, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.getResponseHeaders().set("Cache-Control", "no-store");
        e.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        e.getResponseHeaders().set("Referrer-Policy", "no-referrer");
        // Limits page resources to the same origin, allows data: images and blob: media, and
        // forbids framing.
        e.getResponseHeaders().set("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data:; media-src 'self' blob:; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'");
        // A zero-length body passes 0, which HttpServer treats as a chunked response of unknown
        // length rather than -1 for no body.
        e.sendResponseHeaders(status, body.length);
        e.getResponseBody().write(body);
    }

    private void json(HttpExchange e, int status, Object value) throws IOException {
        send(e, status, "application/json; charset=utf-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject body(HttpExchange e) throws IOException {
        // JSON bodies are capped at 128 KiB (131,072 bytes); input that is not a JSON object
        // throws from the parser or getAsJsonObject with a type handle maps to 500.
        return JsonParser.parseString(new String(read(e, 128 * 1024), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * str rejects an absent key and JSON null; num falls back only when the key is absent, so an
     * explicit null is not treated as missing.
     */
    private static String str(JsonObject j, String key) { if (!j.has(key) || j.get(key).isJsonNull()) throw new IllegalArgumentException("Missing field: " + key); return j.get(key).getAsString(); }
    private static int num(JsonObject j, String key, int fallback) { return j.has(key) ? j.get(key).getAsInt() : fallback; }

    private void handle(HttpExchange e) throws IOException {
        try {
            String path = e.getRequestURI().getPath(), method = e.getRequestMethod();
            // The pack archive is matched before the /api/ check, so it needs no token; a missing
            // file raises NoSuchFileException and a 400.
            if (path.equals("/pack.zip") && method.equals("GET")) { send(e, 200, "application/zip", Files.readAllBytes(p.getDataFolder().toPath().resolve("pack.zip"))); return; }
            if (!path.startsWith("/api/")) {
                if (!method.equals("GET")) { json(e, 405, Collections.singletonMap("error", "Method not allowed")); return; }
                // Only these three static paths exist, read from the plugin's bundled admin
                // folder; any other non-API path gets a JSON 404.
                String resource = path.equals("/") ? "index.html" : path.equals("/app.js") ? "app.js" : path.equals("/style.css") ? "style.css" : null;
                if (resource == null) { json(e, 404, Collections.singletonMap("error", "Page not found")); return; }
                try (InputStream in = p.getResource("admin/" + resource); var out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
                    send(e, 200, resource.endsWith("css") ? "text/css; charset=utf-8" : resource.endsWith("js") ? "application/javascript; charset=utf-8" : "text/html; charset=utf-8", out.toByteArray());
                }
                return;
            }
            // The token lookup runs on the worker thread, while authorize goes through sync so its
            // Bukkit player lookups run on the main thread.
            Session session = auth(e); sync(() -> { authorize(session); return null; });
            if (method.equals("GET") && path.equals("/api/state")) { json(e, 200, sync(this::snapshot)); return; }
            // Job list is copied from the importer's map on the worker thread, without sync.
            if (method.equals("GET") && path.equals("/api/jobs")) { json(e, 200, new ArrayList<>(p.importer().jobs.values())); return; }
            if (method.equals("GET") && path.equals("/api/audio")) {
                String id = query(e.getRequestURI()).get("id");
                Track track = sync(() -> p.track(id));
                // A sound id "ns:name" maps to audio/ns/name.ogg inside the data folder.
                String[] sound = track.sound.split(":", 2); Path base = p.getDataFolder().toPath().resolve("audio").toRealPath();
                // toRealPath resolves links and ".." and throws NoSuchFileException (400) for a
                // missing file; the startsWith check then keeps the resolved file inside the audio
                // folder.
                Path file = base.resolve(sound[0]).resolve(sound[1] + ".ogg").toRealPath();
                if (!file.startsWith(base)) throw new IllegalArgumentException("Audio unavailable");
                send(e, 200, "audio/ogg", Files.readAllBytes(file)); return;
            }
            if (!method.equals("POST")) { json(e, 405, Collections.singletonMap("error", "Method not allowed")); return; }
            String origin = e.getRequestHeaders().getFirst("Origin"), host = e.getRequestHeaders().getFirst("Host");
            // When a browser sends Origin, its host:port must equal the Host header; requests with
            // no Origin skip this check.
            if (origin != null && !URI.create(origin).getAuthority().equalsIgnoreCase(host)) throw new SecurityException("Origin rejected");
            if (path.equals("/api/import")) {
                Map<String, String> q = query(e.getRequestURI());
                String name = q.getOrDefault("name", ""), extension = q.getOrDefault("type", "");
                // Limit in megabytes: the default 32 gives 33,554,432 bytes.
                int max = p.getConfig().getInt("admin.max-upload-mb", 32) * 1024 * 1024;
                byte[] data = read(e, max);
                // The importer gets a callback that reruns authorize for this session; the reply
                // is 202 with the job as submitted.
                AudioImporter.Job job = p.importer().submit(name, extension, data, () -> authorize(session));
                json(e, 202, job); return;
            }
            // The body is read on the worker thread, then authorize and the action run in one
            // main-thread task, so the permission check and the change happen on the same tick.
            JsonObject j = body(e); Object result = sync(() -> { authorize(session); return action(path, j, session); }); json(e, 200, result);
        } catch (Exception ex) {
            // The status comes from the unwrapped cause: SecurityException gives 403, argument or
            // missing-file errors 400, anything else 500, e.g. a TimeoutException from sync.
            Throwable cause = ex instanceof ExecutionException && ex.getCause() != null ? ex.getCause() : ex;
            int status = cause instanceof SecurityException ? 403 : cause instanceof IllegalArgumentException || cause instanceof FileNotFoundException || cause instanceof NoSuchFileException ? 400 : 500;
            String message = cause.getMessage() == null ? "Operation failed" : cause.getMessage();
            json(e, status, Collections.singletonMap("error", message));
        } finally { e.close(); }
    }

    private Object action(String path, JsonObject j, Session session) throws Exception {
        // Console sessions act as AmbientManager.CONSOLE when creating playlists and zones.
        UUID owner = session.owner == null ? AmbientManager.CONSOLE : session.owner;
        switch (path) {
            // Rebuilds the pack, pushes it to every online player only when send is true, then
            // returns a fresh snapshot.
            case "/api/pack": p.pack().build(); if (j.has("send") && j.get("send").getAsBoolean()) for (Player player : Bukkit.getOnlinePlayers()) p.pack().send(player); return snapshot();
            case "/api/playlists": {
                String op = str(j, "op");
                if (op.equals("create")) p.ambiences().createPlaylist(str(j, "name"), owner);
                else {
                    Station s = p.ambiences().playlist(str(j, "station"));
                    // Adding stores the resolved track id and fails once the queue reaches
                    // max-queue-size (default 500); remove, move and pause then call reset.
                    if (op.equals("add")) { if (s.queue.size() >= p.getConfig().getInt("max-queue-size", 500)) throw new IllegalArgumentException("Playlist is full"); s.queue.add(p.track(str(j, "track")).id); }
                    else if (op.equals("remove")) { int i = num(j, "index", -1); if (i < 0 || i >= s.queue.size()) throw new IllegalArgumentException("Invalid index"); s.queue.remove(i); s.reset(); }
                    else if (op.equals("move")) { int i = num(j, "index", -1), to = num(j, "to", -1); if (i < 0 || i >= s.queue.size() || to < 0 || to >= s.queue.size()) throw new IllegalArgumentException("Invalid index"); String t = s.queue.remove(i); s.queue.add(to, t); s.reset(); }
                    else if (op.equals("shuffle")) s.shuffle = !s.shuffle;
                    else if (op.equals("pause")) { s.paused = !s.paused; s.reset(); }
                    else if (op.equals("delete")) { p.state().stations.remove(s.id); for (RadioBox b : p.state().boxes.values()) if (b.station == s.id) b.active = false; }
                    else throw new IllegalArgumentException("Unknown action");
                    // Only the non-create operations reach persist here; create returns without
                    // it.
                    p.persist();
                }
                return snapshot();
            }
            case "/api/zones":
                // Zone names are normalized with AmbientManager.key, and deleting an unknown zone
                // fails; a new zone defaults coordinates to 0, station to -1 and priority to 30.
                if (j.has("delete")) { if (p.ambiences().zones.remove(AmbientManager.key(str(j, "delete"))) == null) throw new IllegalArgumentException("Unknown zone"); p.ambiences().save(); }
                else p.ambiences().zone(str(j, "name"), num(j, "station", -1), owner, str(j, "world"), num(j, "x1", 0), num(j, "y1", 0), num(j, "z1", 0), num(j, "x2", 0), num(j, "y2", 0), num(j, "z2", 0), num(j, "priority", 30));
                return snapshot();
            // Deleting an unknown rule is silently ignored; new rules default selector to "*",
            // duration to 12 seconds and priority to 70.
            case "/api/rules":
                if (j.has("delete")) { p.ambiences().rules.remove(AmbientManager.key(str(j, "delete"))); p.ambiences().save(); }
                else p.ambiences().rule(str(j, "id"), str(j, "event"), j.has("selector") ? str(j, "selector") : "*", num(j, "station", -1), j.has("seconds") ? j.get("seconds").getAsDouble() : 12D, num(j, "priority", 70));
                return snapshot();
            case "/api/discs":
                // getPlayerExact needs the exact name of an online player.
                if (j.has("give")) { Player player = Bukkit.getPlayerExact(str(j, "player")); if (player == null) throw new IllegalArgumentException("Player is offline"); AmbientManager.give(player, p.ambiences().discItem(str(j, "give"))); }
                else p.ambiences().disc(str(j, "id"), str(j, "track"));
                return snapshot();
            // Any other POST path under /api/ lands here and yields 400.
            default: throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Builds a new ordered map on each call, so JSON fields keep this order; handle calls it
     * through sync, and action calls it directly since it already runs on the main thread.
     * Stations are flattened to five-field maps, collections are copied into new lists, and
     * players and worlds become arrays of names.
     */
    public Map<String, Object> snapshot() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version", p.getDescription().getVersion());
        data.put("server", Bukkit.getBukkitVersion());
        data.put("tracks", new ArrayList<>(p.tracks().values()));
        List<Map<String, Object>> playlists = new ArrayList<>();
        for (Station s : p.state().stations.values()) { Map<String, Object> v = new LinkedHashMap<>(); v.put("id", s.id); v.put("name", s.name); v.put("queue", new ArrayList<>(s.queue)); v.put("shuffle", s.shuffle); v.put("paused", s.paused); playlists.add(v); }
        data.put("playlists", playlists);
        data.put("zones", new ArrayList<>(p.ambiences().zones.values()));
        data.put("rules", new ArrayList<>(p.ambiences().rules.values()));
        data.put("discs", new ArrayList<>(p.ambiences().discs.values()));
        data.put("players", Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).toArray());
        data.put("worlds", Bukkit.getWorlds().stream().map(World::getName).toArray());
        data.put("pack", p.pack().sha1());
        data.put("listeners", p.engine().listeners());
        data.put("events", AmbientManager.EVENTS);
        return data;
    }

    /**
     * stop(0) does not wait for open exchanges, shutdownNow interrupts the workers, and clearing
     * sessions invalidates every issued link.
     */
    @Override public void close() { if (server != null) server.stop(0); if (executor != null) executor.shutdownNow(); sessions.clear(); }
}
