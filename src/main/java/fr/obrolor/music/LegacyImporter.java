/*
 * Imports data from a legacy plugin into the target folder, once, on first install.
 * importFirstInstall reads config.yml from the sibling Music folder, turns each numbered Loop
 * entry into a Station and each Jukeboxes entry into a RadioBox in a fresh StateStore, and
 * resolves every owner through owner. It then backs up the legacy config and its .txt tracks and
 * copies over the tracks that are missing. Only after that does it save the store and write a
 * migration-complete marker. If any station, jukebox, owner or track cannot be read, it throws
 * before state.yml or the marker exists, so the import runs again on the next call.
 */
package fr.obrolor.music;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class LegacyImporter {
    /**
     * Tries the string as a UUID first, then as a case-insensitive name of a player the server has
     * seen. If both fail, online mode rejects the name, while offline mode derives the name-based
     * UUID the server gives offline players.
     */
    static UUID owner(String s) {
        if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException("Missing legacy owner");
        try { return UUID.fromString(s); } catch (IllegalArgumentException ignored) {}
        for (OfflinePlayer p : Bukkit.getOfflinePlayers())
            if (s.equalsIgnoreCase(p.getName())) return p.getUniqueId();
        if (Bukkit.getOnlineMode())
            throw new IllegalArgumentException("Unknown legacy owner: " + s + "; use a UUID in the configuration copy");
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + s).getBytes(StandardCharsets.UTF_8));
    }

    static boolean importFirstInstall(MusicReforged plugin, Path target) throws Exception {
        // The legacy folder is a sibling named Music next to this plugin's data folder.
        Path legacy = plugin.getDataFolder().toPath().getParent().resolve("Music");
        // Checking both state.yml and the marker keeps the import to a single run per target
        // folder.
        if (Files.exists(target.resolve("state.yml")) || Files.exists(target.resolve("migration-complete")) || !Files.exists(legacy.resolve("config.yml"))) return false;

        // Lines tagging a value as a Location are removed, so location maps load as plain sections
        // and the second branch below can read them.
        String text = new String(Files.readAllBytes(legacy.resolve("config.yml")), StandardCharsets.UTF_8)
                .replaceAll("(?m)^\\s*==:\\s*['\"]?(?:org\\.bukkit\\.)?Location['\"]?\\s*$", "");
        YamlConfiguration old = new YamlConfiguration();
        old.loadFromString(text);
        StateStore store = new StateStore(target.resolve("state.yml"));
        ConfigurationSection loops = old.getConfigurationSection("Loop");
        if (loops != null) for (String id : loops.getKeys(false)) {
            // Keys that are not all digits are skipped. A digit string too large for an int still
            // throws in parseInt.
            if (!id.matches("[0-9]+")) continue;
            ConfigurationSection s = loops.getConfigurationSection(id);
            if (s == null) throw new IllegalArgumentException("Could not read legacy station: " + id);
            Station station = new Station(Integer.parseInt(id), owner(s.getString("p", "")));
            Object raw = s.get("s");
            // The legacy queue may be one string or a list of strings.
            if (raw instanceof String) station.queue.add((String) raw); else station.queue.addAll(s.getStringList("s"));
            // The legacy radius is in chunks: r=4 gives 64 blocks, r=300 gives 4800, clamped to
            // 4096, and r=0 is raised to 1.
            station.radius = Math.min(4096, Math.max(1, s.getInt("r", 4) * 16));
            station.shuffle = s.getBoolean("rand");
            store.stations.put(station.id, station);
        }
        ConfigurationSection boxes = old.getConfigurationSection("Jukeboxes");
        if (boxes != null) for (String key : boxes.getKeys(false)) {
            ConfigurationSection j = boxes.getConfigurationSection(key);
            Object loc = j.get("location");
            String w; int x, y, z;
            // A location can come back either as a deserialized Location or as a map with world,
            // x, y and z keys.
            if (loc instanceof Location) {
                Location l = (Location) loc;
                if (l.getWorld() == null) throw new IllegalArgumentException("Missing world: " + key);
                w = l.getWorld().getName(); x = l.getBlockX(); y = l.getBlockY(); z = l.getBlockZ();
            } else if (j.isConfigurationSection("location")) {
                ConfigurationSection l = j.getConfigurationSection("location");
                w = l.getString("world"); x = l.getInt("x"); y = l.getInt("y"); z = l.getInt("z");
            } else throw new IllegalArgumentException("Could not read legacy jukebox: " + key);
            RadioBox box = new RadioBox(w, x, y, z, owner(j.getString("owner", "")));
            // A legacy volume of -1 marks a global box: it is clamped to 0, then global is set and
            // the volume becomes 1. A value of 15 is clamped to 10.
            int legacyVolume = j.getInt("volume", 5);
            box.volume = Math.min(10, Math.max(0, legacyVolume));
            box.global = legacyVolume == -1; if (box.global) box.volume = 1F;
            // The station defaults to -1 when the key is absent.
            box.station = j.getInt("station", -1); box.active = j.getBoolean("active");
            store.boxes.put(box.key(), box);
        }

        // Naming the backup folder with the current time in milliseconds keeps repeated attempts
        // from overwriting earlier backups.
        Path backup = target.resolve("backups").resolve("legacy-" + System.currentTimeMillis());
        Files.createDirectories(backup);
        Files.copy(legacy.resolve("config.yml"), backup.resolve("config.yml"));
        Path oldMusic = legacy.resolve("Music");
        Path newMusic = target.resolve("Music");
        Files.createDirectories(newMusic);
        if (Files.isDirectory(oldMusic)) try (DirectoryStream<Path> files = Files.newDirectoryStream(oldMusic, "*.txt")) {
            for (Path f : files) {
                Files.copy(f, backup.resolve(f.getFileName()));
                // Template files are backed up but not parsed or copied.
                if (f.getFileName().toString().startsWith("[TEMPLATE")) continue;
                // The parsed Track is discarded: parsing only makes a malformed file throw before
                // the store is saved.
                Library.parse(f.getFileName().toString().replaceFirst("(?i)\\.txt$", ""), Files.readAllLines(f, StandardCharsets.UTF_8));
                Path destination = newMusic.resolve(f.getFileName());
                // Tracks already present in the new folder are left as they are.
                if (!Files.exists(destination)) Files.copy(f, destination);
            }
        }
        store.save();
        // The marker is written after the save, so its presence means state.yml was written too.
        AtomicFiles.write(target.resolve("migration-complete"), "Imported from Music; original files unchanged.\nBackup: " + backup + "\n");
        plugin.getLogger().info("Legacy Music imported: " + store.stations.size() + " stations, " + store.boxes.size() + " jukeboxes. Backup: " + backup);
        return true;
    }
}
