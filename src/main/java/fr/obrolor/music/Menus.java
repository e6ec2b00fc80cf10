/*
 * Provides the chest menus and block events behind radio jukeboxes. open builds a 54-slot
 * inventory whose holder is a Menu recording the box key, the page and the id behind each list
 * slot. click reads that Menu back, looks the box up again, checks it, acts on the slot and
 * reopens the page. Sneak-placing a jukebox registers a RadioBox, right-clicking it opens its
 * menu, and breaks or explosions unregister it. The remaining handlers stop playback or send the
 * audio pack on player events.
 */
package fr.obrolor.music;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Menus implements Listener {
    private final MusicReforged plugin;
    /**
     * Serves as the inventory holder so click and drag can recognize their own menus. box holds
     * the RadioBox key, or null for the personal track menu, and items maps list slot i to the
     * track id or station id shown there.
     */
    static final class Menu implements InventoryHolder {
        final String box;
        final int page;
        final List<String> items = new ArrayList<String>();
        Inventory inventory;
        Menu(String box, int page) { this.box = box; this.page = page; }
        public Inventory getInventory() { return inventory; }
    }

    public Menus(MusicReforged p) { plugin = p; }

    private ItemStack item(String material, String title, String... lines) {
        // Material names the server does not know fall back to a jukebox, so every button still
        // gets an item.
        Material type = Material.matchMaterial(material);
        if (type == null) type = Material.JUKEBOX;
        ItemStack i = new ItemStack(type);
        ItemMeta m = i.getItemMeta();
        m.setDisplayName(ChatColor.AQUA + title);
        m.setLore(Arrays.asList(lines));
        i.setItemMeta(m);
        return i;
    }

    public void open(Player p, RadioBox box, int page) {
        // requireBox signals failure by throwing, and the callers turn the exception message into
        // chat.
        if (box != null) requireBox(p, box);
        // The personal menu lists tracks, while a box menu lists stations to tune to.
        List<?> values = new ArrayList<Object>(box == null ? plugin.tracks().values() : plugin.state().stations.values());
        // There are 45 entries per page: 46 values give last = 1, two pages, and 0 values give
        // last = 0 because -1/45 is 0 in Java.
        int last = Math.max(0, (values.size() - 1) / 45);
        page = Math.max(0, Math.min(page, last));
        Menu menu = new Menu(box == null ? null : box.key(), page);
        menu.inventory = Bukkit.createInventory(menu, 54, "Music Reforged | " + (page + 1) + "/" + (last + 1));
        // Slot is n % 45, so on page 1 entries 45 to 89 fill slots 0 to 44. items holds only this
        // page, so click can index it by slot.
        for (int n = page * 45; n < Math.min(values.size(), (page + 1) * 45); n++) {
            Object v = values.get(n); int slot = n % 45;
            if (v instanceof Track) {
                Track t = (Track) v; menu.items.add(t.id);
                menu.inventory.setItem(slot, item("MUSIC_DISC_CAT", t.id, ChatColor.GRAY + "Duration: " + t.seconds + " s", "Click: listen", t.custom ? "Requires the audio pack" : "Built-in Minecraft sound"));
            } else {
                Station s = (Station) v; menu.items.add(String.valueOf(s.id));
                menu.inventory.setItem(slot, item("JUKEBOX", "Station " + s.id, s.queue.size() + " tracks", "Radius: " + s.radius + " blocks", s.paused ? "Paused" : "Click: select this station"));
            }
        }
        // Slots 45 to 53 form the control row, and click dispatches on these same numbers.
        menu.inventory.setItem(45, item("ARROW", "Previous page"));
        menu.inventory.setItem(46, item("NOTE_BLOCK", box == null ? "Personal volume" : "Volume: " + box.volume, "Adjust with - and +"));
        menu.inventory.setItem(47, item("REDSTONE", "Volume -"));
        menu.inventory.setItem(48, item("GLOWSTONE_DUST", "Volume +"));
        menu.inventory.setItem(49, item("BARRIER", box == null ? "Mute my audio" : "Turn off the jukebox"));
        menu.inventory.setItem(50, item("COMPASS", box == null ? "Unmute my audio" : (box.global ? "Global mode active" : "Local mode active"), "Click: change mode"));
        menu.inventory.setItem(51, item("BOOK", "Get the audio pack"));
        menu.inventory.setItem(52, item("ARROW", "Next page"));
        menu.inventory.setItem(53, item("OAK_DOOR", "Close", "made by example_dev"));
        p.openInventory(menu.inventory);
    }

    public void requireBox(Player p, RadioBox b) {
        // A cloned or stale reference must never control a block that is no longer the registered jukebox.
        if (plugin.state().boxes.get(b.key()) != b) throw new IllegalArgumentException("This jukebox no longer exists");
        // The owner is checked after the identity check, so a box that no longer exists gets a
        // message about that instead of one about ownership.
        if (!plugin.owns(p, b.owner)) throw new IllegalArgumentException("You do not own this jukebox");
        Location loc = b.location();
        // A squared distance of 144 allows 12 blocks. The block must also still be a jukebox in
        // the player's world.
        if (loc == null || !loc.getWorld().equals(p.getWorld()) || loc.distanceSquared(p.getLocation()) > 144 || loc.getBlock().getType() != Material.JUKEBOX)
            throw new IllegalArgumentException("Move closer to the jukebox");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void place(BlockPlaceEvent e) {
        // Only a sneaking placement creates a radio box, so an ordinary placed jukebox stays a
        // plain block.
        if (e.getBlockPlaced().getType() != Material.JUKEBOX || !e.getPlayer().isSneaking()) return;
        if (!plugin.use(e.getPlayer()) || !e.getPlayer().hasPermission("music.placejukebox")) return;
        Location l = e.getBlockPlaced().getLocation();
        RadioBox b = new RadioBox(l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ(), e.getPlayer().getUniqueId());
        // New boxes start at the configured default-volume, or 1.0 if it is not set.
        b.volume = (float) plugin.getConfig().getDouble("default-volume", 1.0);
        plugin.state().boxes.put(b.key(), b); plugin.persist(); plugin.tell(e.getPlayer(), "Radio jukebox placed. Right-click to select a station.");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakProtection(BlockBreakEvent e) {
        // Running at HIGHEST lets this cancel a non-owner's break before broken runs at MONITOR,
        // which skips cancelled events, so a protected box stays registered.
        RadioBox b = plugin.state().boxes.get(RadioBox.key(e.getBlock().getLocation()));
        if (b != null && !plugin.owns(e.getPlayer(), b.owner)) { e.setCancelled(true); plugin.tell(e.getPlayer(), "You do not own this jukebox."); }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void broken(BlockBreakEvent e) {
        // The box is unregistered on every uncancelled break, including by its owner. An inserted
        // ambience disc is returned unless the player is in creative mode, and dropped where the
        // box stood when the inventory is full.
        RadioBox box = plugin.state().boxes.remove(RadioBox.key(e.getBlock().getLocation()));
        if (box != null) {
            if (box.disc != null && plugin.ambiences().discs.containsKey(box.disc) && e.getPlayer().getGameMode() != GameMode.CREATIVE) {
                ItemStack disc = plugin.ambiences().discItem(box.disc);
                if (!e.getPlayer().getInventory().addItem(disc).isEmpty()) e.getBlock().getWorld().dropItemNaturally(e.getBlock().getLocation(), disc);
            }
            // Persisting only when a box was removed avoids saving on ordinary block breaks.
            plugin.persist();
        }
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void explode(EntityExplodeEvent e) {
        // An inserted ambience disc is dropped where the box stood, as a broken box returns it.
        boolean changed = false; for (Block b : e.blockList()) { RadioBox box = plugin.state().boxes.remove(RadioBox.key(b.getLocation())); if (box == null) continue; changed = true;
            if (box.disc != null && plugin.ambiences().discs.containsKey(box.disc)) b.getWorld().dropItemNaturally(b.getLocation(), plugin.ambiences().discItem(box.disc)); } if (changed) plugin.persist();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void interact(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        try {
            // Looking up getHand by reflection ignores the second, off-hand event on servers that
            // have it. Servers without the method fall through to the code below.
            Object hand = e.getClass().getMethod("getHand").invoke(e); if (hand != null && hand.toString().equals("OFF_HAND")) return;
        } catch (ReflectiveOperationException ignored) { }
        RadioBox b = plugin.state().boxes.get(RadioBox.key(e.getClickedBlock().getLocation())); if (b == null) return;
        // The event is cancelled for any registered box before permission checks, so a refused
        // click still doesn't reach the block.
        e.setCancelled(true);
        try {
            if (!plugin.use(e.getPlayer()) || !e.getPlayer().hasPermission("music.usejukebox")) throw new IllegalArgumentException("Insufficient permission");
            open(e.getPlayer(), b, 0);
        } catch (IllegalArgumentException ex) { plugin.tell(e.getPlayer(), ex.getMessage()); }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent e) {
        // Every click is cancelled while a Menu is the top inventory, including clicks in the
        // player's own inventory, so no item can be taken or inserted.
        if (!(e.getView().getTopInventory().getHolder() instanceof Menu)) return; e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player)) return; Player p = (Player) e.getWhoClicked();
        // Raw slots 0 to 53 belong to the menu. Higher slots are the player's inventory and are
        // ignored.
        Menu m = (Menu) e.getView().getTopInventory().getHolder(); int slot = e.getRawSlot(); if (slot < 0 || slot >= 54) return;
        try {
            if (!plugin.use(p)) throw new IllegalArgumentException("Insufficient permission");
            // The box is looked up again by key on every click, so one removed or moved away since
            // the menu opened is caught here.
            RadioBox b = m.box == null ? null : plugin.state().boxes.get(m.box);
            if (m.box != null) {
                if (b == null) throw new IllegalArgumentException("Jukebox removed");
                requireBox(p, b);
            }
            // List slots play the track once in the personal menu, or tune a box to the chosen
            // station.
            if (slot < m.items.size()) {
                if (b == null) plugin.engine().once(p, plugin.track(m.items.get(slot)));
                else {
                    if (!p.hasPermission("music.changesong")) throw new IllegalArgumentException("Insufficient permission");
                    // A station cannot be selected while a disc is inserted, and the station is
                    // checked again in case it was deleted after the menu opened.
                    int id = Integer.parseInt(m.items.get(slot)); if (b.disc != null) throw new IllegalArgumentException("Eject the disc with /music disc eject before selecting a station"); if (!plugin.state().stations.containsKey(id)) throw new IllegalArgumentException("Station removed");
                    b.station = id; b.active = true; plugin.persist(); plugin.tell(p, "Station " + id + " selected.");
                }
            } else if (slot == 45) { open(p, b, m.page - 1); return; }
            else if (slot == 52) { open(p, b, m.page + 1); return; }
            else if (slot == 53) { p.closeInventory(); return; }
            else if (slot == 51) { plugin.pack().send(p); return; }
            else if (slot == 49) {
                // In the personal menu, mute stores a preference of 0 and stops the current
                // playback.
                if (b != null) b.active = false; else { plugin.state().preferences.put(p.getUniqueId(), 0F); plugin.engine().stop(p); }
                plugin.persist();
            }
            else if (slot == 50) { if (b != null) { if (!plugin.global(p)) throw new IllegalArgumentException("Global broadcast permission required"); b.global = !b.global; } else plugin.state().preferences.put(p.getUniqueId(), 1F); plugin.persist(); }
            else if (slot == 47 || slot == 48) { if (b != null) { if (!p.hasPermission("music.changevolume")) throw new IllegalArgumentException("Insufficient permission"); b.volume = Math.max(0F, Math.min(10F, Math.round((b.volume + (slot == 47 ? -.1F : .1F)) * 10F) / 10F)); } else { float v = plugin.state().preferences.getOrDefault(p.getUniqueId(), 1F); plugin.state().preferences.put(p.getUniqueId(), Math.max(0F, Math.min(1F, Math.round((v + (slot == 47 ? -.1F : .1F)) * 10F) / 10F))); plugin.engine().stop(p); } plugin.persist(); }
            // Reopening refreshes labels such as the volume. Clicks on slots without an action
            // only redraw the page.
            open(p, b, m.page);
        } catch (IllegalArgumentException ex) { plugin.tell(p, ex.getMessage()); p.closeInventory(); }
    }
    /**
     * Drags are cancelled too, since a drag into a Menu produces no click event.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void drag(InventoryDragEvent e) { if (e.getView().getTopInventory().getHolder() instanceof Menu) e.setCancelled(true); }
    @EventHandler public void quit(PlayerQuitEvent e) { plugin.engine().stop(e.getPlayer()); }
    /**
     * The pack is sent after the configured delay, 40 ticks by default, and only if the player is
     * still online by then.
     */
    @EventHandler public void join(PlayerJoinEvent e) { if (!plugin.getConfig().getBoolean("resource-pack.send-on-join")) return; Bukkit.getScheduler().runTaskLater(plugin, () -> { if (e.getPlayer().isOnline()) plugin.pack().send(e.getPlayer()); }, plugin.getConfig().getLong("resource-pack.join-delay-ticks", 40L)); }
    /**
     * Statuses are compared by name as strings, so any status whose name starts with FAILED gets
     * the failure message.
     */
    @EventHandler public void packStatus(PlayerResourcePackStatusEvent e) { String status = e.getStatus().name(); if (status.equals("SUCCESSFULLY_LOADED")) { plugin.engine().stop(e.getPlayer()); plugin.tell(e.getPlayer(), "Audio pack loaded."); } else if (status.equals("DECLINED") || status.startsWith("FAILED")) plugin.tell(e.getPlayer(), "Pack not loaded. Custom tracks will remain silent; Minecraft discs still work."); }
}
