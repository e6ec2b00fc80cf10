package fr.obrolor.music;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A jukebox registered as a radio: its block, owner, station or inserted disc, volume and mode.
 */
public final class RadioBox {
    public final String world; public final int x, y, z;
    /**
     * station stays -1 until one is set; disc holds a disc map key or null.
     */
    public UUID owner; public int station = -1; public float volume = 1.0F; public boolean global, active; public String disc;

    public RadioBox(String world, int x, int y, int z, UUID owner) {
        if(world == null || owner == null) throw new IllegalArgumentException("Invalid jukebox");
        this.world = world; this.x = x; this.y = y; this.z = z; this.owner = owner;
    }

    /** The same text for the same block, as key(Location) gives it. */
    public String key(){return world + ':' + x + ':' + y + ':' + z;}
    public static String key(Location l){return l.getWorld().getName() + ':' + l.getBlockX() + ':' + l.getBlockY() + ':' + l.getBlockZ();}

    /** Null while the world is not loaded. */
    public Location location(){World w = Bukkit.getWorld(world); return w == null ? null : new Location(w, x, y, z);}
}
