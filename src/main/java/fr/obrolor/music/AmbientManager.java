/*
 * Chooses, for each player on each tick, which station's current track reaches them outside radio
 * jukeboxes, and manages the data behind that choice. Event handlers and tick() fill a per-player
 * map of rule keys and end ticks. resolve() weighs the live triggers and the zones that contain
 * the player by priority, and falls back to the personal radio. Zones, rules and discs live in
 * three sorted maps keyed by key(). zone(), rule() and disc() write them to ambience.yml through
 * save(), and load() reads them back. Disc stations are cached per jukebox key and ticked here,
 * while playlists live in the plugin state.
 */
package fr.obrolor.music;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * What a player hears before any radio jukebox: event triggers, music zones and a personal radio,
 * all playing named stations (playlists). Also the custom discs that a radio jukebox can play.
 * Zones, rules and discs are kept in ambience.yml; triggers, radios and wand corners only in
 * memory.
 */
public final class AmbientManager implements Listener {
    /**
     * Owner recorded for zones made without a player. It is a name-based UUID built from fixed
     * text, so it is the same on every start and in every saved file.
     */
    public static final UUID CONSOLE = UUID.nameUUIDFromBytes("MusicReforged:console".getBytes(StandardCharsets.UTF_8));
    /**
     * Rule accepts only these events, in upper case. This order is the one printed in the
     * invalid-event message.
     */
    public static final List<String> EVENTS = Arrays.asList("COMBAT", "BOSS", "BIOME", "JOIN", "DEATH", "RESPAWN");
    /**
     * Hits involving these types fire BOSS in fight(), in addition to COMBAT.
     */
    private static final Set<EntityType> BOSSES = EnumSet.of(EntityType.WITHER, EntityType.ENDER_DRAGON, EntityType.ELDER_GUARDIAN, EntityType.WARDEN);
    /**
     * interact() compares WAND exactly, colour code included. DISC begins the first lore line of a
     * disc item and is followed by the disc key.
     */
    private static final String WAND = ChatColor.AQUA + "Music zone wand", DISC = "Music Reforged disc: ";

    /** A box between two corners, inclusive, that plays a station to the players inside. */
    public static final class Zone {
        public final String name, world; public final int station, x1, y1, z1, x2, y2, z2, priority; public final UUID owner;
        Zone(String name, String world, int station, int x1, int y1, int z1, int x2, int y2, int z2, int priority, UUID owner) {
            // key() validates the name and throws before any field is set. The station is checked
            // by zone(), not here.
            key(name); if(world == null || world.isEmpty() || owner == null) throw new IllegalArgumentException("A zone needs a world and an owner");
            this.name = name; this.world = world; this.station = station; this.priority = priority(priority); this.owner = owner;
            // Corners are stored sorted, so contains() needs only range checks. For example,
            // (5,85,5) and (0,80,0) give x 0..5, y 80..85 and z 0..5, both ends inclusive.
            this.x1 = Math.min(x1, x2); this.y1 = Math.min(y1, y2); this.z1 = Math.min(z1, z2); this.x2 = Math.max(x1, x2); this.y2 = Math.max(y1, y2); this.z2 = Math.max(z1, z2);
        }
        boolean contains(Location l) {
            // This compares block coordinates, so any point inside a boundary block counts. A
            // location in another world never matches, even at the same coordinates.
            return l.getWorld().getName().equals(world) && l.getBlockX() >= x1 && l.getBlockX() <= x2 && l.getBlockY() >= y1 && l.getBlockY() <= y2 && l.getBlockZ() >= z1 && l.getBlockZ() <= z2;
        }
    }

    /** Plays a station for some seconds to a player after an event whose detail matches the selector (* for any). */
    public static final class Rule {
        public final String id, event, selector; public final int station; public final double seconds; public final int priority;
        Rule(String id, String event, String selector, int station, double seconds, int priority) {
            // A null event becomes the empty string, so it fails the EVENTS check below with the
            // list of valid events instead of throwing in toUpperCase.
            key(id); String e = event == null ? "" : event.toUpperCase(Locale.ROOT);
            if(!EVENTS.contains(e)) throw new IllegalArgumentException("Event: " + String.join(", ", EVENTS));
            if(selector == null || selector.isEmpty()) throw new IllegalArgumentException("Give a filter, or * for any");
            // These bounds keep trigger() end ticks small: 0.05 s rounds to 1 tick and 3600 s to
            // 72000 ticks, and NaN or infinity fail isFinite.
            if(!Double.isFinite(seconds) || seconds < .05 || seconds > 3600) throw new IllegalArgumentException("Duration: 0.05 to 3600 seconds");
            // The selector keeps its original case; trigger() compares it ignoring case.
            this.id = id; this.event = e; this.selector = selector; this.station = station; this.seconds = seconds; this.priority = priority(priority);
        }
    }

    public static final class Disc {
        public final String id, track;
        /**
         * The track is stored as given; disc() resolves it to a track id before building.
         */
        Disc(String id, String track) { key(id); if(track == null) throw new IllegalArgumentException("A disc needs a track"); this.id = id; this.track = track; }
    }

    /** One thing to play to a player: a track from a source, at a volume, from an origin or around the player. */
    public static final class Selection {
        public final Track track; public final String source; public final int station; public final long generation; public final float volume; public final Location origin; public final boolean local;
        public Selection(Track track, String source, int station, long generation, float volume, Location origin, boolean local) {
            this.track = track; this.source = source; this.station = station; this.generation = generation; this.volume = volume; this.origin = origin; this.local = local;
        }
        /** Stays equal while one source plays one track; the generation changes when its station moves on. */
        public String identity() { return source + '|' + station + '|' + generation + '|' + track.key(); }
    }

    /**
     * Keyed by key(name), so two names differing only in case replace each other. TreeMap iterates
     * in key order, so on equal priority resolve() keeps the first key.
     */
    public final Map<String, Zone> zones = new TreeMap<>();
    public final Map<String, Rule> rules = new TreeMap<>();
    public final Map<String, Disc> discs = new TreeMap<>();
    private final MusicReforged plugin;
    private final Path file;
    /** Per player, the key of each triggered rule and the tick its music ends. */
    private final Map<UUID, Map<String, Long>> triggered = new HashMap<>();
    /**
     * Per player, the station id of their personal radio; no entry means the radio is off.
     */
    private final Map<UUID, Integer> radios = new HashMap<>();
    /**
     * Per player, the two wand corners: index 0 comes from a left click and 1 from a right click.
     * Either may be null until it is marked.
     */
    private final Map<UUID, Location[]> corners = new HashMap<>();
    /**
     * Per online player, the biome name seen on the last tick, so that tick() fires BIOME only on
     * a change.
     */
    private final Map<UUID, String> biomes = new HashMap<>();
    /**
     * Disc stations keyed by RadioBox.key(). They are kept between ticks so each tick advances the
     * same Station object.
     */
    private final Map<String, Station> discStations = new HashMap<>();
    private final Random random = new Random();
    /**
     * Tick counter advanced once per tick(); trigger end times are measured against it, not
     * against wall time.
     */
    private long clock;

    public AmbientManager(MusicReforged plugin) { this.plugin = plugin; this.file = plugin.getDataFolder().toPath().resolve("ambience.yml"); }

    /** The lower-case map key of a zone, rule or disc name. */
    public static String key(String name) {
        // A name is 1 to 40 letters, digits, _ or -, so dots and spaces are refused. The map key
        // is the lower-case form, and the object keeps the original spelling.
        if(name == null || !name.matches("[A-Za-z0-9_-]{1,40}")) throw new IllegalArgumentException("Names use letters, digits, _ and - (at most 40)");
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Zone and rule priorities share the range 0 to 1000, and resolve() compares them directly.
     */
    private static int priority(int value) {
        if(value < 0 || value > 1000) throw new IllegalArgumentException("Priority: 0 to 1000");
        return value;
    }

    /** A missing file leaves the maps empty; any invalid entry throws. */
    public void load() throws Exception {
        // Entries are added to the maps without clearing them first. A reload instead builds a new
        // instance and hands it to replace().
        if(!Files.exists(file)) return;
        YamlConfiguration y = new YamlConfiguration(); y.load(file.toFile());
        // Each entry goes through the constructors, so a bad name, world or priority throws and
        // stops the whole load. A missing station reads as -1 and a missing priority as 30.
        for(ConfigurationSection z : sections(y, "zones"))
            zones.put(key(z.getString("name")), new Zone(z.getString("name"), z.getString("world"), z.getInt("station", -1), z.getInt("x1"), z.getInt("y1"), z.getInt("z1"), z.getInt("x2"), z.getInt("y2"), z.getInt("z2"), z.getInt("priority", 30), UUID.fromString(z.getString("owner"))));
        // A rule's selector defaults to *, its duration to 12 seconds and its priority to 70.
        for(ConfigurationSection r : sections(y, "rules"))
            rules.put(key(r.getString("id")), new Rule(r.getString("id"), r.getString("event"), r.getString("selector", "*"), r.getInt("station", -1), r.getDouble("seconds", 12), r.getInt("priority", 70)));
        for(ConfigurationSection d : sections(y, "discs")) discs.put(key(d.getString("id")), new Disc(d.getString("id"), d.getString("track")));
    }

    private static List<ConfigurationSection> sections(YamlConfiguration y, String path) throws IOException {
        ConfigurationSection all = y.getConfigurationSection(path);
        List<ConfigurationSection> list = new ArrayList<>();
        if(all != null) for(String key : all.getKeys(false)) {
            // A plain value where a section is expected fails the whole load, naming the path and
            // key, for example "Could not read zones: hall".
            if(all.getConfigurationSection(key) == null) throw new IOException("Could not read " + path + ": " + key);
            list.add(all.getConfigurationSection(key));
        }
        return list;
    }

    public void save() throws IOException {
        YamlConfiguration y = new YamlConfiguration();
        for(Map.Entry<String, Zone> e : zones.entrySet()) {
            // Entries go under their map key, while the name field keeps the original case; load()
            // feeds that name back through key().
            Zone z = e.getValue(); String p = "zones." + e.getKey() + '.';
            y.set(p + "name", z.name); y.set(p + "world", z.world); y.set(p + "station", z.station); y.set(p + "priority", z.priority); y.set(p + "owner", z.owner.toString());
            y.set(p + "x1", z.x1); y.set(p + "y1", z.y1); y.set(p + "z1", z.z1); y.set(p + "x2", z.x2); y.set(p + "y2", z.y2); y.set(p + "z2", z.z2);
        }
        for(Map.Entry<String, Rule> e : rules.entrySet()) {
            Rule r = e.getValue(); String p = "rules." + e.getKey() + '.';
            y.set(p + "id", r.id); y.set(p + "event", r.event); y.set(p + "selector", r.selector); y.set(p + "station", r.station); y.set(p + "seconds", r.seconds); y.set(p + "priority", r.priority);
        }
        for(Map.Entry<String, Disc> e : discs.entrySet()) { y.set("discs." + e.getKey() + ".id", e.getValue().id); y.set("discs." + e.getKey() + ".track", e.getValue().track); }
        // The whole YAML text goes through AtomicFiles, so the previous file is replaced in one
        // step.
        AtomicFiles.write(file, y.saveToString());
    }

    /** Used by reload: takes the zones, rules and discs of a freshly loaded instance. */
    public void replace(AmbientManager next) {
        // Triggers, radios, corners and biomes are left untouched. A trigger whose rule key
        // disappears is skipped by resolve().
        zones.clear(); zones.putAll(next.zones); rules.clear(); rules.putAll(next.rules); discs.clear(); discs.putAll(next.discs);
        // Cached disc stations are dropped so that discStation() rebuilds them from the new disc
        // map.
        discStations.clear();
    }

    /** A playlist is a named station; it takes the first free id below max-stations. */
    public Station createPlaylist(String name, UUID owner) {
        // All-digit names are refused because playlist() reads a digit string as an id first,
        // which would hide such a name.
        if(name == null || !name.matches("[A-Za-z0-9 _-]{1,80}") || name.matches("[0-9]+")) throw new IllegalArgumentException("Playlist names use letters, digits, spaces, _ and -");
        // Names must be unique ignoring case, to match the case-insensitive lookup in playlist().
        for(Station s : plugin.state().stations.values()) if(s.name.equalsIgnoreCase(name)) throw new IllegalArgumentException("This playlist name is already in use");
        // The next line takes the lowest free id. With ids 0, 1 and 3 in use, id becomes 2. When 0
        // to max-1 are all taken, nothing is created.
        int max = plugin.getConfig().getInt("max-stations", 250), id = 0;
        while(id < max && plugin.state().stations.containsKey(id)) id++;
        if(id >= max) throw new IllegalArgumentException("No free station (max-stations: " + max + ")");
        Station s = new Station(id, owner);
        s.name = name; s.radius = plugin.getConfig().getInt("default-radius", 64);
        plugin.state().stations.put(id, s); plugin.persist();
        return s;
    }

    /** By station id, or by name ignoring case. */
    public Station playlist(String idOrName) {
        // The limit of nine digits keeps parseInt from overflowing, since 999999999 is below
        // Integer.MAX_VALUE. A digit string that is not a used id falls through to the name
        // search.
        if(idOrName.matches("[0-9]{1,9}") && plugin.state().stations.containsKey(Integer.parseInt(idOrName))) return plugin.state().stations.get(Integer.parseInt(idOrName));
        for(Station s : plugin.state().stations.values()) if(s.name.equalsIgnoreCase(idOrName)) return s;
        throw new IllegalArgumentException("Unknown playlist: " + idOrName);
    }

    public void radio(Player player, String playlistOrOff) {
        // "off" in any case removes the radio. Any other text must resolve to a playlist;
        // otherwise the exception leaves the earlier radio in place.
        if(playlistOrOff.equalsIgnoreCase("off")) radios.remove(player.getUniqueId());
        else radios.put(player.getUniqueId(), playlist(playlistOrOff).id);
    }

    public void wand(Player player) {
        ItemStack wand = new ItemStack(Material.STICK); ItemMeta meta = wand.getItemMeta();
        meta.setDisplayName(WAND); meta.setLore(Arrays.asList("Left-click: first corner", "Right-click: second corner")); wand.setItemMeta(meta);
        // give() throws when the inventory is full, so the instructions below are sent only after
        // the wand was added.
        give(player, wand);
        plugin.tell(player, "Zone wand given: left-click and right-click two corners, then /music zone create <name> <playlist>.");
    }

    public void selectedZone(Player player, String name, String playlist) throws IOException {
        Location[] c = corners.get(player.getUniqueId());
        // Both corners must be marked. The zone takes only the first corner's world.
        if(c == null || c[0] == null || c[1] == null) throw new IllegalArgumentException("Mark two corners with the zone wand first");
        // Priority 30 is the same default that load() uses.
        zone(name, playlist(playlist).id, player.getUniqueId(), c[0].getWorld().getName(), c[0].getBlockX(), c[0].getBlockY(), c[0].getBlockZ(), c[1].getBlockX(), c[1].getBlockY(), c[1].getBlockZ(), 30);
    }

    public void zone(String name, int station, UUID owner, String world, int x1, int y1, int z1, int x2, int y2, int z2, int priority) throws IOException {
        // The station must exist when the zone is made. The zone replaces any zone with the same
        // key and is saved at once.
        if(!plugin.state().stations.containsKey(station)) throw new IllegalArgumentException("Unknown playlist: " + station);
        zones.put(key(name), new Zone(name, world, station, x1, y1, z1, x2, y2, z2, priority, owner));
        save();
    }

    public void rule(String id, String event, String selector, int station, double seconds, int priority) throws IOException {
        // Same pattern as zone(): the station is checked, a rule with the same key is replaced,
        // and the file is saved.
        if(!plugin.state().stations.containsKey(station)) throw new IllegalArgumentException("Unknown playlist: " + station);
        rules.put(key(id), new Rule(id, event, selector, station, seconds, priority));
        save();
    }

    public void disc(String id, String track) throws IOException {
        // plugin.track() resolves the given name, and the disc stores that track's id.
        discs.put(key(id), new Disc(id, plugin.track(track).id));
        save();
    }

    /** A music disc whose lore names its disc, so it is recognised when used on a radio jukebox. */
    public ItemStack discItem(String id) {
        Disc d = discs.get(key(id));
        if(d == null) throw new IllegalArgumentException("Unknown disc: " + id);
        ItemStack item = new ItemStack(Material.MUSIC_DISC_13); ItemMeta meta = item.getItemMeta();
        // The lore carries the lower-case key, which is the form discOf() looks up in the disc
        // map.
        meta.setDisplayName(ChatColor.AQUA + d.id + " — " + d.track); meta.setLore(Arrays.asList(DISC + key(d.id))); item.setItemMeta(meta);
        return item;
    }

    private String discOf(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        // Only the first lore line is read. An item without that line, or whose disc has been
        // removed since, gives null.
        if(meta == null || !meta.hasLore() || meta.getLore().isEmpty() || !meta.getLore().get(0).startsWith(DISC)) return null;
        String id = meta.getLore().get(0).substring(DISC.length());
        return discs.containsKey(id) ? id : null;
    }

    public static void give(Player player, ItemStack item) {
        // addItem() returns what did not fit, and any leftover throws with a message that callers
        // pass on to the player.
        if(!player.getInventory().addItem(item).isEmpty()) throw new IllegalArgumentException("Inventory is full");
    }

    /** The looping one-track station of the disc in this jukebox, or null without one. */
    public Station discStation(RadioBox box) {
        // A box with no disc, or whose disc id is no longer in the map, gives null.
        Disc d = box.disc == null ? null : discs.get(box.disc);
        if(d == null) return null;
        Station s = discStations.get(box.key());
        // The cached station is rebuilt when none exists for the box or when the head of its queue
        // is no longer the disc's track. The new station takes id 0, the box owner and a one-track
        // queue.
        if(s == null || !s.queue.get(0).equals(d.track)) {
            s = new Station(0, box.owner); s.name = d.id; s.radius = plugin.getConfig().getInt("default-radius", 64); s.queue.add(d.track);
            discStations.put(box.key(), s);
        }
        return s;
    }

    /** Once a tick, before the stations: moves the inserted discs on and notices biome changes. */
    public void tick() {
        clock++;
        // Only active boxes holding a disc advance their disc station.
        for(RadioBox b : plugin.state().boxes.values()) if(b.active && b.disc != null) { Station s = discStation(b); if(s != null) s.tick(plugin.tracks(), random); }
        // Cached stations whose box is gone or empty are dropped, so a disc inserted later gets a
        // fresh Station.
        discStations.keySet().removeIf(k -> !plugin.state().boxes.containsKey(k) || plugin.state().boxes.get(k).disc == null);
        // Ended triggers are removed, but inner maps stay even when empty. For example, a 12 s
        // trigger set at clock 100 ends at 340 and goes on the tick that brings the clock to 340.
        for(Map<String, Long> ends : triggered.values()) ends.values().removeIf(end -> end <= clock);
        for(Player p : Bukkit.getOnlinePlayers()) {
            // put() returns the previous biome. The first tick after a player is seen therefore
            // only records the biome and does not fire BIOME.
            String biome = p.getLocation().getBlock().getBiome().name(), before = biomes.put(p.getUniqueId(), biome);
            if(before != null && !before.equals(biome)) trigger(p, "BIOME", biome);
        }
    }

    /** Every rule of this event whose selector is * or the detail holds for the player for its seconds. */
    public void trigger(Player player, String event, String detail) {
        // Each matching rule sets or resets its end to now plus its seconds at 20 ticks each. A
        // repeated event therefore extends the music rather than stacking it.
        for(Map.Entry<String, Rule> e : rules.entrySet()) {
            Rule r = e.getValue();
            if(r.event.equals(event) && (r.selector.equals("*") || r.selector.equalsIgnoreCase(detail)))
                triggered.computeIfAbsent(player.getUniqueId(), u -> new TreeMap<>()).put(e.getKey(), clock + Math.round(r.seconds * 20));
        }
    }

    /**
     * The source of highest priority among the player's triggers and the zones around them whose
     * station has a current track; the personal radio only when none has. Null when nothing plays.
     */
    public Selection resolve(Player player, float personal) {
        // top starts at 0, but the first playable source is taken whatever its priority, because
        // best is still null.
        Selection best = null; int top = 0;
        for(Map.Entry<String, Long> e : triggered.getOrDefault(player.getUniqueId(), Map.of()).entrySet()) {
            Rule r = rules.get(e.getKey());
            // Removed rules and ended entries not yet swept are skipped. A source must beat top
            // strictly, so on equal priority the earlier key wins and a trigger beats a zone.
            if(r == null || e.getValue() <= clock || best != null && r.priority <= top) continue;
            Selection s = select(player, r.station, "event:" + r.id, personal);
            if(s != null) { best = s; top = r.priority; }
        }
        for(Map.Entry<String, Zone> e : zones.entrySet()) {
            Zone z = e.getValue();
            // A zone counts only while the player's block lies inside it.
            if(!z.contains(player.getLocation()) || best != null && z.priority <= top) continue;
            Selection s = select(player, z.station, "zone:" + e.getKey(), personal);
            if(s != null) { best = s; top = z.priority; }
        }
        Integer radio = radios.get(player.getUniqueId());
        // The radio is used only when no trigger or zone gave a selection. Its source carries the
        // station id, for example radio:0.
        return best != null || radio == null ? best : select(player, radio, "radio:" + radio, personal);
    }

    private Selection select(Player player, int station, String source, float personal) {
        Station s = plugin.state().stations.get(station);
        // A missing, paused or idle station gives null, and resolve() then tries the next source.
        // A high-priority rule on an empty playlist therefore never blocks a lower one.
        if(s == null || s.paused || s.current() == null) return null;
        // The volume is the value passed in, the origin is the player's own location, and local is
        // false.
        return new Selection(s.current(), source, s.id, s.generation(), personal, player.getLocation(), false);
    }

    /** Forgets the player's triggers, radio and wand corners. */
    public void clear(Player player) {
        UUID id = player.getUniqueId();
        // The last biome is forgotten too, so the first tick after a rejoin does not fire BIOME.
        triggered.remove(id); radios.remove(id); corners.remove(id); biomes.remove(id);
    }

    /**
     * Runs before Menus opens a radio's menu: a wand click marks a corner, and a disc used on one's
     * own radio jukebox goes in.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void interact(PlayerInteractEvent e) {
        Player player = e.getPlayer(); ItemStack item = e.getItem(); Block block = e.getClickedBlock();
        // Only clicks on a block with an item in hand go further; air clicks and empty hands are
        // ignored.
        if(item == null || block == null || e.getAction() != Action.LEFT_CLICK_BLOCK && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemMeta meta = item.getItemMeta();
        if(item.getType() == Material.STICK && meta != null && WAND.equals(meta.getDisplayName())) {
            // The click is cancelled before the admin check, so every wand click is cancelled, but
            // only admins record a corner.
            e.setCancelled(true);
            if(!plugin.admin(player)) return;
            // A left click sets corner 0 and a right click corner 1. The array is created on first
            // use, and each click overwrites its slot.
            int n = e.getAction() == Action.LEFT_CLICK_BLOCK ? 0 : 1;
            corners.computeIfAbsent(player.getUniqueId(), u -> new Location[2])[n] = block.getLocation();
            plugin.tell(player, "Corner " + (n + 1) + ": " + block.getX() + " " + block.getY() + " " + block.getZ());
            return;
        }
        // A disc goes in only on a right click. The box is found by the clicked block's key, built
        // the same way as RadioBox.key().
        String disc = e.getAction() == Action.RIGHT_CLICK_BLOCK ? discOf(item) : null;
        RadioBox box = disc == null ? null : plugin.state().boxes.get(RadioBox.key(block.getLocation()));
        if(box == null) return;
        // The event is cancelled before the checks, so a refused insert is cancelled too and only
        // the message reaches the player.
        e.setCancelled(true);
        try {
            if(!plugin.owns(player, box.owner)) throw new IllegalArgumentException("You do not own this jukebox");
            if(box.disc != null) throw new IllegalArgumentException("Eject the disc with /music disc eject first");
            // Inserting also activates the box and empties the player's hand; persist() then saves
            // the box state.
            box.disc = disc; box.active = true; player.setItemInHand(null);
            plugin.persist(); plugin.tell(player, "Disc inserted: " + discs.get(disc).track);
        } catch(IllegalArgumentException ex) { plugin.tell(player, ex.getMessage()); }
    }

    /**
     * Runs last and only for hits that are still uncancelled, so blocked damage fires no COMBAT or
     * BOSS rule.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void combat(EntityDamageByEntityEvent e) {
        // Both sides are checked, so a player hitting a player fires COMBAT for each of them with
        // the detail PLAYER.
        if(e.getDamager() instanceof Player p) fight(p, e.getEntity().getType());
        if(e.getEntity() instanceof Player p) fight(p, e.getDamager().getType());
    }

    private void fight(Player player, EntityType other) {
        trigger(player, "COMBAT", other.name());
        // A boss hit fires COMBAT and then BOSS, so rules on both events apply and priority
        // decides between them.
        if(BOSSES.contains(other)) trigger(player, "BOSS", other.name());
    }

    @EventHandler public void join(PlayerJoinEvent e) { trigger(e.getPlayer(), "JOIN", e.getPlayer().getWorld().getName()); }
    @EventHandler public void death(PlayerDeathEvent e) { trigger(e.getEntity(), "DEATH", e.getEntity().getWorld().getName()); }
    /**
     * RESPAWN uses the world of the respawn point, which can differ from the world of the death.
     */
    @EventHandler public void respawn(PlayerRespawnEvent e) { trigger(e.getPlayer(), "RESPAWN", e.getRespawnLocation().getWorld().getName()); }
    /**
     * Quitting drops all per-player state through clear().
     */
    @EventHandler public void quit(PlayerQuitEvent e) { clear(e.getPlayer()); }
}
