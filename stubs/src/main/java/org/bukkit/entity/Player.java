/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player of the stand-in server, moved by its console verbs. It prints what it is told, the
 * inventories it opens and the packs it is sent, and keeps the last sound it got.
 */
public class Player extends Entity implements CommandSender, OfflinePlayer, InventoryHolder {
    private final Server server; private final String name; private final UUID id;
    private boolean op, sneaking, online = true; private GameMode mode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory(this); private InventoryView view;
    private String sound; private float volume; private Location origin; private boolean stopped = true; private final java.util.LinkedList<String> played = new java.util.LinkedList<>();

    public Player(Server server, String name, UUID id, Location at) { super(EntityType.PLAYER, at); this.server = server; this.name = name; this.id = id; }
    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public void sendMessage(String message) { server.print("[to " + name + "] " + ChatColor.stripColor(message)); }
    public boolean hasPermission(String permission) { return server.getPluginManager().permitted(permission, op); }
    public boolean isOp() { return op; } public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; } public void setOnline(boolean online) { this.online = online; }
    public boolean isSneaking() { return sneaking; } public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public GameMode getGameMode() { return mode; } public void setGameMode(GameMode mode) { this.mode = mode; }
    public PlayerInventory getInventory() { return inventory; }
    public ItemStack getItemInHand() { return inventory.getItemInMainHand(); } public void setItemInHand(ItemStack item) { inventory.setItemInMainHand(item); }

    /** The first block that is not air along the line of sight from the eyes, or the air block at the end of the reach. */
    public Block getTargetBlock(Set<Material> transparent, int reach) {
        double yaw = Math.toRadians(location.getYaw()), pitch = Math.toRadians(location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        Location eye = location; Block block = null;
        for (double d = 0; d <= reach; d += 0.05) {
            block = getWorld().getBlockAt((int) Math.floor(eye.getX() + dx * d), (int) Math.floor(eye.getY() + 1.62 + dy * d), (int) Math.floor(eye.getZ() + dz * d));
            Material type = block.getType();
            if (transparent == null ? type != Material.AIR : !transparent.contains(type)) return block;
        }
        return block;
    }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(this, top);
        server.print("[inventory " + name + "] " + top.getTitle());
        for (int i = 0; i < top.getSize(); i++) if (top.getItem(i) != null) server.print("  " + i + ": " + top.getItem(i));
        return view;
    }
    /**
     * Null when nothing is open; Bukkit returns the player's own crafting view instead.
     */
    public InventoryView getOpenInventory() { return view; }
    /**
     * Only forgets the view; unlike Bukkit, no InventoryCloseEvent is fired.
     */
    public void closeInventory() { view = null; }

    public void playSound(Location at, String sound, float volume, float pitch) { playSound(at, sound, SoundCategory.MASTER, volume, pitch); }
    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) { this.sound = sound; this.volume = volume; this.origin = at; stopped = false; played.add(sound + " " + volume); if (played.size() > 100) played.removeFirst(); }
    public void stopSound(String sound) { if (sound.equals(this.sound)) stopped = true; }
    /**
     * The category is ignored here; Bukkit stops the sound only in that category.
     */
    public void stopSound(String sound, SoundCategory category) { stopSound(sound); }
    /** The sound last sent, its volume and origin, or silence once it was stopped. */
    public String hearing() { return stopped ? "silence" : sound + " volume " + volume + " at " + origin; }
    /** The last hundred sounds sent, as "sound volume". */
    public List<String> played() { return new ArrayList<>(played); }

    public void setResourcePack(String url) { server.print("[pack " + name + "] " + url); }
    /**
     * Any hash length is printed; Bukkit rejects a hash that is not 20 bytes.
     */
    public void setResourcePack(String url, byte[] hash) { setResourcePack(url + " sha1 " + java.util.HexFormat.of().formatHex(hash)); }
}
