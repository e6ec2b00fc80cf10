/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.block;

public enum Biome { PLAINS, DESERT, FOREST, TAIGA, SWAMP, JUNGLE, OCEAN, SNOWY_PLAINS, DEEP_DARK }
