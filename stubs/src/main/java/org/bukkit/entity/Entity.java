/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final EntityType type; protected Location location;
    public Entity(EntityType type, Location location) { this.type = type; this.location = location; }
    public EntityType getType() { return type; }
    public Location getLocation() { return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch()); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Always true here; Bukkit's teleport returns false when it fails.
     */
    public boolean teleport(Location to) { location = to; return true; }
}
