/*
 * Plays and stops track sounds across Bukkit versions, resolving the category-aware Player methods
 * by reflection once and falling back to simpler calls. sound adapts the track's name to the
 * running version before every play or stop.
 */
package fr.obrolor.music;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class SoundBridge {
    /**
     * Each is null when the server lacks it; records holds the RECORDS category constant.
     */
    private final Method play;
    private final Method stop;
    private final Object records;

    public SoundBridge() {
        Method p = null;
        Method s = null;
        Object r = null;
        // Any missing class, field or method leaves play null, which switches to the
        // playSound call without a category.
        try {
            Class<?> category = Class.forName("org.bukkit.SoundCategory");
            r = category.getField("RECORDS").get(null);
            p = Player.class.getMethod("playSound", Location.class, String.class, category,
                    float.class, float.class);
            s = Player.class.getMethod("stopSound", String.class, category);
        } catch (ReflectiveOperationException ignored) {
        }
        // Reached whenever the category form was not found, so a single-argument stopSound is used
        // if it exists.
        if (s == null) {
            try {
                s = Player.class.getMethod("stopSound", String.class);
            } catch (NoSuchMethodException ignored) {
            }
        }
        play = p;
        stop = s;
        records = r;
    }

    /**
     * False only when neither stopSound form exists, in which case stop does nothing.
     */
    public boolean canStop() { return stop != null; }

    public String sound(Track t) {
        String s = t.sound;
        // Matches only 1.x versions with minor 8 to 12, optional further parts and then a dash,
        // where disc sounds used the records names.
        boolean legacyNames = Bukkit.getBukkitVersion().matches("1\\.(8|9|10|11|12)(\\..*)?-.*");
        if (legacyNames && s.startsWith("minecraft:music_disc.")) {
            s = s.replace("minecraft:music_disc.", "minecraft:records.");
        }
        // Without the category method the namespace is dropped, e.g. "minecraft:records.x" becomes
        // "records.x".
        if (play == null && s.startsWith("minecraft:")) {
            s = s.substring("minecraft:".length());
        }
        return s;
    }

    public void play(Player p, Location at, Track t, float volume) {
        try {
            if (play != null) play.invoke(p, at, sound(t), records, volume, 1f);
            else p.playSound(at, sound(t), volume, 1f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not send the sound", e);
        }
    }

    public void stop(Player p, Track t) {
        if (stop == null) return;
        try {
            // The one-parameter form is the fallback without a category.
            if (stop.getParameterTypes().length == 1) stop.invoke(p, sound(t));
            else stop.invoke(p, sound(t), records);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not stop the sound", e);
        }
    }
}
