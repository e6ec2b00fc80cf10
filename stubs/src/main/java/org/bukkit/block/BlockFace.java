/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.block;

public enum BlockFace { UP, DOWN, NORTH, SOUTH, EAST, WEST }
