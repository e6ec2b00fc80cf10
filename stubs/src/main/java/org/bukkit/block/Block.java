/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A view of one block position of a world. */
public class Block {
    private final World world; private final int x, y, z;
    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public Material getType() { return world.type(x, y, z); }
    /**
     * No physics or neighbour updates, unlike Bukkit's setType.
     */
    public void setType(Material type) { world.type(x, y, z, type); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public World getWorld() { return world; }
    public Biome getBiome() { return world.biome(x, z); }
    public int getX() { return x; } public int getY() { return y; } public int getZ() { return z; }
    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
}
