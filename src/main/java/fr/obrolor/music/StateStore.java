/*
 * Keeps stations, jukeboxes and per-player volumes in three public maps and moves them to and from
 * one YAML file. load reads a schema 1 file, checks each entry, fills the maps and throws on the
 * first bad entry. save rebuilds the whole document from the maps and passes its text to
 * AtomicFiles.write. load never clears the maps, so calling it on filled maps merges entries and
 * replaces stations with the same id.
 */
package fr.obrolor.music;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class StateStore {
    /**
     * TreeMap keeps stations sorted by id, so save writes them in ascending id order.
     */
    public final Map<Integer,Station> stations = new TreeMap<>();
    /**
     * Keyed by RadioBox.key(); insertion order decides the section numbers save gives jukeboxes.
     */
    public final Map<String,RadioBox> boxes = new LinkedHashMap<>();
    public final Map<UUID,Float> preferences = new HashMap<>();
    private final Path file;

    public StateStore(Path file){this.file=file;}

    /**
     * A missing file is not an error and leaves the maps as they were; entries read before a
     * failure stay in the maps.
     */
    public void load() throws Exception {
        if(!Files.exists(file)) return;
        YamlConfiguration y = new YamlConfiguration(); y.load(file.toFile());
        // getInt returns 0 when the key is absent, so a file without a schema line is rejected
        // too.
        if(y.getInt("schema") != 1) throw new IOException("Unknown state.yml version");
        ConfigurationSection ss = y.getConfigurationSection("stations");
        if(ss != null) for(String key : ss.getKeys(false)) {
            ConfigurationSection s = ss.getConfigurationSection(key);
            if(s == null) throw new IOException("Could not read station: " + key);
            // Section names must be decimal ids; a non-numeric name makes parseInt throw
            // NumberFormatException.
            Station station = new Station(Integer.parseInt(key), UUID.fromString(s.getString("owner")));
            station.name = s.getString("name", "Station " + station.id);
            for(String id : s.getStringList("queue")) {
                // Same pattern the Track constructor checks, so every loaded queue entry is a
                // valid track id.
                if(!id.matches("[A-Za-z0-9 _-]{1,80}")) throw new IOException("Invalid track: " + id);
                station.queue.add(id);
            }
            station.radius = s.getInt("radius", 64);
            if(station.radius < 1 || station.radius > 4096 || station.queue.size() > 10000) throw new IOException("Invalid station limits");
            station.shuffle = s.getBoolean("shuffle");
            station.paused = s.getBoolean("paused");
            stations.put(station.id, station);
        }
        ConfigurationSection bs = y.getConfigurationSection("jukeboxes");
        if(bs != null) for(String key : bs.getKeys(false)) {
            ConfigurationSection b = bs.getConfigurationSection(key);
            if(b == null) throw new IOException("Could not read jukebox: " + key);
            RadioBox box = new RadioBox(b.getString("world"), b.getInt("x"), b.getInt("y"), b.getInt("z"), UUID.fromString(b.getString("owner")));
            box.station = b.getInt("station", -1);
            box.volume = (float)b.getDouble("volume", 1.0D);
            // The value is cast to float before the check, so a double beyond float range becomes
            // infinite and fails isFinite.
            if(!Float.isFinite(box.volume) || box.volume < 0.0F || box.volume > 10.0F) throw new IOException("Invalid jukebox volume");
            box.global = b.getBoolean("global"); box.active = b.getBoolean("active"); box.disc = b.getString("disc");
            // Section names are ignored here; uniqueness is by key(), so two sections for the same
            // box fail the load.
            if(boxes.put(box.key(), box) != null) throw new IOException("Duplicate jukebox: " + box.key());
        }
        ConfigurationSection ps = y.getConfigurationSection("players");
        if(ps != null) for(String key : ps.getKeys(false)) {
            // A missing or non-numeric value reads as 0.0, which passes the range check.
            float volume = (float)ps.getDouble(key);
            if(!Float.isFinite(volume) || volume < 0.0F || volume > 1.0F) throw new IOException("Invalid personal volume");
            preferences.put(UUID.fromString(key), volume);
        }
    }

    public void save() throws IOException {
        YamlConfiguration y = new YamlConfiguration();
        y.set("schema", 1);
        for(Station s : stations.values()) {
            String p = "stations." + s.id + '.';
            // The queue is copied into a new list before it is handed to the YAML tree.
            y.set(p + "owner", s.owner.toString()); y.set(p + "queue", new ArrayList<>(s.queue)); y.set(p + "name", s.name);
            y.set(p + "radius", s.radius); y.set(p + "shuffle", s.shuffle); y.set(p + "paused", s.paused);
        }
        // Jukeboxes get fresh section names 0, 1, 2 and so on in map order; load does not use
        // these names as keys.
        int n = 0;
        for(RadioBox b : boxes.values()) {
            String p = "jukeboxes." + n++ + '.';
            y.set(p + "world", b.world); y.set(p + "x", b.x); y.set(p + "y", b.y); y.set(p + "z", b.z);
            y.set(p + "owner", b.owner.toString()); y.set(p + "station", b.station); y.set(p + "volume", b.volume);
            y.set(p + "global", b.global); y.set(p + "active", b.active); y.set(p + "disc", b.disc);
        }
        for(Map.Entry<UUID,Float> p : preferences.entrySet()) y.set("players." + p.getKey(), p.getValue());
        AtomicFiles.write(file, y.saveToString());
    }

    public Path file(){return file;}
}
