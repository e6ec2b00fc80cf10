/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event.inventory;

public enum InventoryAction { PICKUP_ALL }
