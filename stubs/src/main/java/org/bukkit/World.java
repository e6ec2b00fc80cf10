/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world is a name, a map of the blocks set in it and a map of biomes by column; the rest is air and plains. */
public class World {
    private final String name; private final Server server;
    final Map<String, Material> blocks = new HashMap<>(); final Map<String, Biome> biomes = new HashMap<>();
    public World(Server server, String name) { this.server = server; this.name = name; }
    public String getName() { return name; }
    public List<Player> getPlayers() { List<Player> list = new ArrayList<>(); for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) list.add(p); return list; }
    /**
     * Always true here; Bukkit reports whether that chunk is loaded.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public Material type(int x, int y, int z) { return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR); }
    public void type(int x, int y, int z, Material m) { if (m == Material.AIR) blocks.remove(x + "," + y + "," + z); else blocks.put(x + "," + y + "," + z, m); }
    public Biome biome(int x, int z) { return biomes.getOrDefault(x + "," + z, Biome.PLAINS); }
    public void biome(int x, int z, Biome b) { biomes.put(x + "," + z, b); }
    /** A dropped item is only printed; nothing picks it up. */
    public void dropItemNaturally(Location l, ItemStack item) { server.print("[drop] " + item + " at " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ()); }
}
