/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private final Location location;
    public PlayerRespawnEvent(Player player, Location location) { super(player); this.location = location; }
    public Location getRespawnLocation() { return location; }
}
