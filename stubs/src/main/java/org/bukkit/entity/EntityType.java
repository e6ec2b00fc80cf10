/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.entity;

public enum EntityType { PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, TNT, WITHER, ENDER_DRAGON, ELDER_GUARDIAN, WARDEN }
