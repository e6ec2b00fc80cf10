package fr.obrolor.music;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Server;

/**
 * The stand-in server started in-process on a test folder, with the plug-in loaded from the test
 * class path. A new folder gets the bundled config.yml with free ports and the given replacements
 * ("old=>new").
 */
final class StandIn implements AutoCloseable {
    final Path folder, data;
    final Server server;

    StandIn(Path folder, String... replacements) throws Exception {
        this.folder = folder; this.data = folder.resolve("plugins/MusicReforged");
        Files.createDirectories(data);
        // config.yml is only written for a new folder. A later StandIn on the same folder keeps
        // the edited file and ignores its replacements.
        if (!Files.exists(data.resolve("config.yml"))) {
            // The bundled ports 8124 and 8125 are swapped for free ones, so repeated starts do not
            // clash on a port.
            String config = new String(StandIn.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
                    .replace("port: 8124", "port: " + freePort()).replace("port: 8125", "port: " + freePort());
            // Each "old=>new" replaces every occurrence of old. One that matches nothing changes
            // nothing.
            for (String r : replacements) config = config.replace(r.split("=>")[0], r.split("=>")[1]);
            Files.writeString(data.resolve("config.yml"), config);
        }
        server = new Server(folder.toFile());
        server.start(StandIn.class.getClassLoader());
    }

    /**
     * Binding port 0 makes the OS choose an unused port, and the socket is closed again before the
     * port is used.
     */
    static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }
    String run(String line) throws Exception { return server.run(line); }
    /** Runs each line and returns all that was printed. */
    String script(String... lines) throws Exception { StringBuilder out = new StringBuilder(); for (String l : lines) out.append(run(l)).append('\n'); return out.toString(); }
    /**
     * Looked up by name through the static Bukkit registry of the running server.
     */
    MusicReforged plugin() { return (MusicReforged) Bukkit.getPluginManager().getPlugin("MusicReforged"); }
    String log() { return String.join("\n", server.output()); }
    @Override public void close() throws Exception { server.stop(); }
}
