/*
 * Manages the track folder, where each track is one .txt file with Time, Soundname and Segments
 * lines. defaults seeds a fixed set of tracks once, guarded by an .initialized marker, and create
 * writes each file through AtomicFiles. load reads every non-template file back through parse into
 * a sorted map keyed by Track.key(). One malformed or duplicate file makes the whole load fail
 * instead of being skipped.
 */
package fr.obrolor.music;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public final class Library {
    private final Path directory;
    private final Logger log;

    public Library(Path directory, Logger log) {
        this.directory = directory;
        this.log = log;
    }

    public void defaults() throws IOException {
        Files.createDirectories(directory);
        // Once the marker exists, default tracks a user has deleted are not recreated.
        if (Files.exists(directory.resolve(".initialized"))) return;
        createIfAbsent(new Track("Reforged", "musicreforged:reforged", 16.0, 64));
        createIfAbsent(new Track("Chill", "musicreforged:chill", 16.0, 64));
        createIfAbsent(new Track("Arcade", "musicreforged:arcade", 16.0, 64));
        createIfAbsent(new Track("Cat", "minecraft:music_disc.cat", 185.0));
        createIfAbsent(new Track("Blocks", "minecraft:music_disc.blocks", 345.0));
        createIfAbsent(new Track("Stal", "minecraft:music_disc.stal", 150.0));
        // The three arrays are read in parallel by index, so they must stay the same length and in
        // the same order.
        String[] names = {"Closer", "ScienceCrusher", "Tavern", "TetrisTrance", "USSR", "WaterDrops", "AfterSchoolSpecial", "Forest", "WindowsXP", "Piano", "HisTheme", "Smashlovania", "ThomasTheDootEngine", "WaterFall", "wind"};
        String[] sounds = {"closer", "sciencecrusher", "tavern", "tetristrance", "ussr", "waterdrop", "afterschoolspecial", "forest", "winxpsong", "piano", "histheme", "smashlovania", "thomasthedootengine", "waterfall", "wind"};
        double[] duration = {21.1, 60.7, 33.4, 13.5, 67.4, 4.0, 77.0, 9.0, 61.544, 5.142, 79.0, 60.0, 37.0, 9.0, 11.0};
        for (int i = 0; i < names.length; i++) createIfAbsent(new Track(names[i], sounds[i], duration[i]));
        AtomicFiles.write(directory.resolve(".initialized"), "Music Reforged made by example_dev\n");
    }

    private void createIfAbsent(Track t) throws IOException {
        // An existing file is never overwritten, so edits to a default track survive.
        if (!Files.exists(directory.resolve(t.id + ".txt"))) create(t);
    }

    public void create(Track track) throws IOException {
        Path file = directory.resolve(track.id + ".txt").normalize();
        // Normalizing and comparing the parent rejects ids that leave the folder: an id of "../x"
        // resolves outside it and throws.
        if (!file.getParent().equals(directory.normalize())) throw new IllegalArgumentException("Invalid path");
        if (Files.exists(file)) throw new IllegalArgumentException("This track already exists");
        // The field names written here are the ones parse recognizes.
        AtomicFiles.write(file, "# Music Reforged \u2014 made by example_dev\nTime:" + track.seconds + "\nSoundname:" + track.sound + "\nSegments:" + track.segments + "\n");
    }

    public Map<String, Track> load() throws IOException {
        Map<String, Track> result = new TreeMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.txt")) {
            for (Path f : files) {
                String id = f.getFileName().toString().replaceFirst("(?i)\\.txt$", "");
                if (id.startsWith("[TEMPLATE")) continue;
                try {
                    Track t = parse(id, Files.readAllLines(f, StandardCharsets.UTF_8));
                    // Two files that produce the same key abort the load instead of one replacing
                    // the other.
                    if (result.containsKey(t.key())) throw new IllegalArgumentException("Duplicate name (case-insensitive)");
                    result.put(t.key(), t);
                } catch (IllegalArgumentException e) {
                    // Number format errors from parse are IllegalArgumentExceptions too, so they
                    // are reported here with the file name.
                    throw new IOException("Invalid track " + f.getFileName() + ": " + e.getMessage(), e);
                }
            }
        }
        return result;
    }

    public static Track parse(String id, List<String> lines) {
        // Without a Soundname or Songname line, the sound is the lowercased id.
        String sound = id.toLowerCase(Locale.ROOT);
        // Without a Time line, the Track receives NaN seconds.
        double seconds = Double.NaN;
        int segments = 0;
        for (String line : lines) {
            line = line.trim();
            // Comment lines, blank lines and the legacy end marker are skipped, as are lines
            // without a colon below.
            if (line.startsWith("#") || line.isEmpty() || line.equals("[&&END&&]")) continue;
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String field = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            // A repeated field overwrites earlier values, and a non-numeric Time or Segments value
            // throws NumberFormatException.
            if (field.equals("time")) seconds = Double.parseDouble(value);
            if (field.equals("songname") || field.equals("soundname")) sound = value;
            if (field.equals("segments")) segments = Integer.parseInt(value);
        }
        return new Track(id, sound, seconds, segments);
    }
}
