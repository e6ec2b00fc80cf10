/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, OAK_PLANKS, TNT, JUKEBOX, NOTE_BLOCK, STICK, ARROW, REDSTONE, GLOWSTONE_DUST, BARRIER,
    COMPASS, BOOK, OAK_DOOR, MUSIC_DISC_CAT, MUSIC_DISC_13;
    /**
     * Spaces are not turned into underscores here as Bukkit's matchMaterial does.
     */
    public static Material matchMaterial(String name) {
        try { return valueOf(name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "")); } catch (IllegalArgumentException e) { return null; }
    }
}
