/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {
    private static Server server;
    private Bukkit() {}
    public static Server getServer() { return server; }
    public static void setServer(Server s) { server = s; }
    public static String getBukkitVersion() { return Server.VERSION; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID id) { for (Player p : server.getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p; return null; }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    /**
     * Always false in this stub; Bukkit reports the server's own online-mode setting.
     */
    public static boolean getOnlineMode() { return false; }
    /**
     * Only the one world is ever listed here; Bukkit lists every loaded world.
     */
    public static List<World> getWorlds() { return List.of(server.getWorld()); }
    public static World getWorld(String name) { return server.getWorld().getName().equals(name) ? server.getWorld() : null; }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
}
