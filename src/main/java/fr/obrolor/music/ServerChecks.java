/*
 * Runs in-server self-tests of the music plugin against live Bukkit state. Each failed check
 * throws at once, and each passed check adds to a counter that every entry point logs. run drives
 * console commands against station 0, inspects the generated pack zip, and round-trips persistence
 * and reloads. player uses an online player for sounds and menus, then schedules advanced 40 ticks
 * later for zones, events, discs and radio. persist and migration verify state after a restart or
 * a legacy import, expecting the values run, player and advanced leave behind; protocol dumps
 * packet ids to protocol.json.
 */
package fr.obrolor.music;

import fr.obrolor.music.internal.gson.Gson;
import fr.obrolor.music.internal.gson.JsonObject;
import fr.obrolor.music.internal.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class ServerChecks {
    private final MusicReforged p;
    /**
     * Counts only passed checks and is never reset, so the logged totals add up across calls on
     * the same instance.
     */
    private int checks;

    ServerChecks(MusicReforged plugin) { p = plugin; }

    /**
     * Fails fast with the message as a tag, so no later check in the same run executes once one
     * fails.
     */
    private void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("CHECK FAIL " + message);
        checks++;
    }

    private void command(CommandSender sender, String... args) {
        // Goes straight to the registered music command's execute with the label "music", so the
        // tests exercise the same argument parsing as a typed command.
        p.getCommand("music").execute(sender, "music", args);
    }

    @SuppressWarnings("deprecation")
    void run() throws Exception {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        check(p.isEnabled(), "enabled");
        check(p.tracks().size() >= 6, "library");
        // Lookup with mixed case must still find the track, and its length must come out at
        // exactly 320 ticks, which is 16 seconds at 20 ticks per second.
        check(p.track("rEfOrGeD").ticks() == 320, "fractional-time-and-case");

        // Arguments are track name then station id; playing on an unused id creates that station
        // with a one-entry queue.
        command(console, "play", "Reforged", "0");
        check(p.state().stations.get(0).queue.equals(Arrays.asList("Reforged")), "create");
        command(console, "addToQueue", "Chill", "0");
        command(console, "addToQueue", "Arcade", "0");
        check(p.state().stations.get(0).queue.size() == 3, "queue-add");
        // Index 1 removes Chill from [Reforged, Chill, Arcade], leaving [Reforged, Arcade], which
        // shows indexes are zero-based.
        command(console, "removeFromQueue", "1", "0");
        check(p.state().stations.get(0).queue.equals(Arrays.asList("Reforged", "Arcade")), "queue-remove");
        command(console, "removeFromStation", "Arcade", "0");
        check(p.state().stations.get(0).queue.equals(Arrays.asList("Reforged")), "queue-remove-by-name");
        // Clearing empties the queue but must leave station 0 in the map.
        command(console, "clearQueue", "0");
        check(p.state().stations.get(0).queue.isEmpty(), "clear-keeps-station");
        command(console, "play", "Reforged", "0");
        command(console, "addToQueue", "Chill", "0");
        command(console, "toggleRandomizeSongs", "0");
        check(p.state().stations.get(0).shuffle, "shuffle");
        // Unlike the queue commands, setRadius takes the station id first and the value second.
        command(console, "setRadius", "0", "96");
        check(p.state().stations.get(0).radius == 96, "radius");
        command(console, "pause", "0");
        check(p.state().stations.get(0).paused, "pause");
        command(console, "resume", "0");
        check(!p.state().stations.get(0).paused, "resume");
        // An out-of-range index must leave the two-entry queue [Reforged, Chill] untouched.
        command(console, "removeFromQueue", "9999", "0");
        check(p.state().stations.get(0).queue.size() == 2, "bad-index-no-mutation");
        // A path-like name that matches no track must not create station 1.
        command(console, "play", "../bad", "1");
        check(!p.state().stations.containsKey(1), "unknown-track-no-mutation");
        // A missing station id, a NaN volume and a pack request from the console must all be
        // handled without creating stations or throwing.
        command(console, "play", "Reforged");
        command(console, "volume", "NaN");
        command(console, "getPack");
        check(p.state().stations.size() == 1, "invalid-and-console-safe");

        Path pack = p.getDataFolder().toPath().resolve("pack.zip");
        check(Files.exists(pack), "pack-exists");
        // The hex SHA-1 of the file on disk must equal the hash the plugin reports for the pack it
        // serves.
        check(PackService.hex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(pack))).equals(p.pack().sha1()), "pack-hash");
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            JsonObject metadata = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(zip.getEntry("pack.mcmeta")), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            // Below format 65 the mcmeta must carry the exact pack_format; from 65 on it must
            // carry min_format and max_format and no supported_formats.
            check(p.pack().format() < 65
                    ? metadata.get("pack_format").getAsInt() == p.pack().format()
                    : metadata.has("min_format") && metadata.has("max_format") && !metadata.has("supported_formats"), "pack-format");
            check(zip.getEntry("assets/musicreforged/sounds/reforged.ogg") != null, "ogg-in-pack");
            JsonObject sounds = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(zip.getEntry("assets/musicreforged/sounds.json")), StandardCharsets.UTF_8)).getAsJsonObject();
            check(sounds.has("reforged") && sounds.has("chill") && sounds.has("arcade"), "sound-events");
        }

        // A fresh StateStore reading the same file checks what actually reached disk rather than
        // the in-memory copy.
        p.persist();
        StateStore saved = new StateStore(p.state().file());
        saved.load();
        check(saved.stations.get(0).queue.equals(Arrays.asList("Reforged", "Chill")), "persist-playlist");
        check(saved.stations.get(0).shuffle && saved.stations.get(0).radius == 96, "persist-settings");

        // Holding this instance lets reference equality prove that a rejected reload kept the old
        // state object.
        Station running = p.state().stations.get(0);
        Path configPath = p.getDataFolder().toPath().resolve("config.yml");
        byte[] originalConfig = Files.readAllBytes(configPath);
        // max-stations 0 must make reloadMusic throw IllegalArgumentException; falling through to
        // the next line means the bad config was accepted, and finally restores the original bytes
        // for the later reload.
        AtomicFiles.write(configPath, "max-stations: 0\n");
        try {
            p.reloadMusic();
            throw new IllegalStateException("Invalid reload accepted");
        } catch (IllegalArgumentException expected) {
            // A max-stations value above zero shows the rejected config was never applied.
            check(p.state().stations.get(0) == running && p.getConfig().getInt("max-stations") > 0, "invalid-config-reload-preserved");
        } finally {
            Files.write(configPath, originalConfig);
        }
        Path broken = p.getDataFolder().toPath().resolve("Music/Broken.txt");
        // A track file with a NaN time must make the reload fail with IOException, and finally
        // deletes it so the next reload sees a valid library.
        AtomicFiles.write(broken, "Time:NaN\n");
        try {
            p.reloadMusic();
            throw new IllegalStateException("Invalid library accepted");
        } catch (IOException expected) {
            check(p.state().stations.get(0) == running, "invalid-library-reload-preserved");
        } finally {
            Files.delete(broken);
        }
        // With config and library restored, the reload must keep the queue and split Reforged into
        // 64 transition segments.
        p.reloadMusic();
        check(p.state().stations.get(0).queue.equals(Arrays.asList("Reforged", "Chill")), "valid-reload");
        check(p.track("Reforged").segments == 64, "transition-segments");

        // The console's login result is written as a one-key JSON object {"login": ...} to
        // admin-test.json.
        String login = p.administration().login(console);
        AtomicFiles.write(p.getDataFolder().toPath().resolve("admin-test.json"), new Gson().toJson(Collections.singletonMap("login", login)));
        p.getLogger().info("SELFTEST PASS checks=" + checks);
    }

    @SuppressWarnings("deprecation")
    void player(String name) throws Exception {
        // Needs the exact name of an online player; otherwise the first check fails.
        Player player = Bukkit.getPlayerExact(name);
        check(player != null, "real-player-online");
        // Builds a 6x6 stone floor at y=80 for x and z from 0 to 5, with a jukebox at (2,81,2)
        // registered as an active box on station 0 and owned by the player.
        Location base = new Location(player.getWorld(), 2.5, 81, 4.5);
        player.teleport(base);
        player.setGameMode(GameMode.CREATIVE);
        for (int x = 0; x < 6; x++) for (int z = 0; z < 6; z++) {
            player.getWorld().getBlockAt(x, 80, z).setType(Material.STONE);
        }
        player.getWorld().getBlockAt(2, 81, 2).setType(Material.JUKEBOX);
        RadioBox box = new RadioBox(player.getWorld().getName(), 2, 81, 2, player.getUniqueId());
        box.active = true;
        box.station = 0;
        p.state().boxes.put(box.key(), box);
        p.state().preferences.put(player.getUniqueId(), 1.0f);
        // A single play of Reforged must leave exactly one listener in the engine.
        p.engine().once(player, p.track("Reforged"));
        check(p.engine().listeners() == 1, "live-sound-call");

        command(player, "volume", "0");
        check(p.state().preferences.get(player.getUniqueId()) == 0.0f, "mute");
        command(player, "volume", "1");
        check(p.state().preferences.get(player.getUniqueId()) == 1.0f, "unmute");
        // Opens page 0 of the box menu, which must be a 54-slot inventory held by Menus.Menu.
        p.menus().open(player, box, 0);
        Inventory inv = player.getOpenInventory().getTopInventory();
        check(inv.getSize() == 54 && inv.getHolder() instanceof Menus.Menu, "live-box-menu");
        // Synthetic clicks are fired through the plugin manager: slot 0 must be cancelled and
        // leave the box on station 0, and slot 48 must raise its volume above 1.
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), InventoryType.SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        Bukkit.getPluginManager().callEvent(event);
        check(event.isCancelled() && box.station == 0, "menu-station-click");
        event = new InventoryClickEvent(player.getOpenInventory(), InventoryType.SlotType.CONTAINER, 48, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        Bukkit.getPluginManager().callEvent(event);
        check(event.isCancelled() && box.volume > 1, "menu-volume-click");
        // A drag that places stone into raw slot 1 must be cancelled so items cannot be put into
        // the menu.
        InventoryDragEvent drag = new InventoryDragEvent(player.getOpenInventory(), new ItemStack(Material.STONE), new ItemStack(Material.STONE), false, Collections.singletonMap(1, new ItemStack(Material.STONE)));
        Bukkit.getPluginManager().callEvent(drag);
        check(drag.isCancelled(), "menu-drag-blocked");
        // Passing no box opens the catalogue, which is also 54 slots.
        p.menus().open(player, null, 0);
        check(player.getOpenInventory().getTopInventory().getSize() == 54, "live-catalogue");

        UUID owner = player.getUniqueId();
        // Sixty extra stations force more than one page so page 1 can be opened; they are removed
        // afterwards so later checks and persist see only station 0.
        for (int n = 1; n <= 60; n++) {
            Station s = new Station(n, owner);
            s.queue.add("Reforged");
            p.state().stations.put(n, s);
        }
        p.menus().open(player, box, 1);
        check(((Menus.Menu) player.getOpenInventory().getTopInventory().getHolder()).page == 1, "paginated-60-stations");
        for (int n = 1; n <= 60; n++) p.state().stations.remove(n);
        player.closeInventory();

        // With a random owner the box menu must refuse to open with IllegalArgumentException; the
        // counter is bumped by hand because no check call runs.
        UUID stranger = UUID.randomUUID();
        box.owner = stranger;
        try {
            p.menus().open(player, box, 0);
            throw new IllegalStateException("Ownership bypass");
        } catch (IllegalArgumentException expected) {
            checks++;
        }
        box.owner = owner;

        // A global box must still yield exactly one listener after a tick.
        box.global = true;
        p.engine().tick();
        check(p.engine().listeners() == 1, "live-global-listener");
        p.pack().send(player);
        p.persist();
        // Runs 40 ticks later, after the pack send; failures inside advanced are logged rather
        // than thrown, and PLAYERTEST PASS is logged only when advanced and the persist after it
        // succeed.
        Bukkit.getScheduler().runTaskLater(p, () -> {
            p.engine().stop(player);
            box.global = false;
            p.engine().tick();
            check(p.engine().listeners() == 1, "live-local-listener");
            try {
                advanced(player, box);
                p.persist();
                p.getLogger().info("PLAYERTEST PASS checks=" + checks);
            } catch (Exception ex) {
                p.getLogger().log(Level.SEVERE, "CHECK FAIL advanced features", ex);
            }
        }, 40L);
    }

    @SuppressWarnings("deprecation")
    private void advanced(Player player, RadioBox box) throws Exception {
        // Grants op for the admin and zone commands; finally restores the previous op flag even
        // when a check fails.
        boolean wasOp = player.isOp();
        player.setOp(true);
        try {
            command(player, "admin");
            Station playlist = p.ambiences().createPlaylist("TestAmbience", player.getUniqueId());
            playlist.queue.add("Arcade");
            p.persist();

            // The wand is the first stick in the inventory; the left click at (0,80,0) and the
            // right click at (5,85,5) set two corners, and both events must be cancelled.
            command(player, "zone", "wand");
            ItemStack wand = player.getInventory().getItem(player.getInventory().first(Material.STICK));
            PlayerInteractEvent first = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, wand,
                    player.getWorld().getBlockAt(0, 80, 0), BlockFace.UP);
            PlayerInteractEvent second = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, wand,
                    player.getWorld().getBlockAt(5, 85, 5), BlockFace.UP);
            Bukkit.getPluginManager().callEvent(first);
            Bukkit.getPluginManager().callEvent(second);
            check(first.isCancelled() && second.isCancelled(), "in-game-zone-wand");
            command(player, "zone", "create", "testzone", String.valueOf(playlist.id));
            check(p.ambiences().zones.containsKey("testzone"), "in-game-zone-create");
            // Stopping and ticking makes the engine re-evaluate, so resolve must pick the new zone
            // as its source.
            p.engine().stop(player);
            p.engine().tick();
            AmbientManager.Selection selected = p.ambiences().resolve(player, 1f);
            check(selected != null && selected.source.equals("zone:testzone"), "zone-entry-selection");

            // The combat rule plays station 0, while the boss and biome rules play the playlist;
            // their last arguments rise from 100 to 120 to 150, and each rule must win resolve
            // right after it is triggered.
            p.ambiences().rule("testcombat", "COMBAT", "*", 0, 1.0, 100);
            // The player damaging itself is enough to raise the combat event.
            EntityDamageByEntityEvent combat = new EntityDamageByEntityEvent(player, player, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0);
            Bukkit.getPluginManager().callEvent(combat);
            selected = p.ambiences().resolve(player, 1f);
            check(selected != null && selected.source.equals("event:testcombat"), "combat-event-routing");

            p.ambiences().rule("testboss", "BOSS", "WITHER", playlist.id, 1.0, 120);
            p.ambiences().trigger(player, "BOSS", "WITHER");
            selected = p.ambiences().resolve(player, 1f);
            check(selected != null && selected.source.equals("event:testboss"), "boss-priority");

            p.ambiences().rule("testbiome", "BIOME", player.getLocation().getBlock().getBiome().name(), playlist.id, 1.0, 150);
            p.ambiences().trigger(player, "BIOME", player.getLocation().getBlock().getBiome().name());
            selected = p.ambiences().resolve(player, 1f);
            check(selected != null && selected.source.equals("event:testbiome"), "biome-routing");

            // Maps the disc to Chill, puts its item in hand and right-clicks the box block; the
            // event must be cancelled and the box must record the disc.
            p.ambiences().disc("testdisc", "Chill");
            ItemStack item = p.ambiences().discItem("testdisc");
            player.setItemInHand(item);
            PlayerInteractEvent insert = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item,
                    box.location().getBlock(), BlockFace.UP);
            Bukkit.getPluginManager().callEvent(insert);
            check(insert.isCancelled() && "testdisc".equals(box.disc), "custom-disc-insert");
            p.engine().tick();
            check(p.ambiences().discStation(box).current() != null, "custom-disc-playback");

            // A fresh manager loading from storage proves that zones, rules and discs were saved.
            AmbientManager saved = new AmbientManager(p);
            saved.load();
            check(saved.zones.containsKey("testzone") && saved.rules.containsKey("testboss")
                    && saved.discs.containsKey("testdisc"), "ambience-persistence");

            // Places the player above the box centre looking straight down (pitch 90) before the
            // eject command, which must clear box.disc.
            Location aim = new Location(player.getWorld(), box.x + 0.5, box.y + 1, box.z + 0.5, 0, 90);
            player.teleport(aim);
            command(player, "disc", "eject");
            check(box.disc == null, "custom-disc-eject");
            command(player, "radio", String.valueOf(playlist.id));
            check(p.ambiences().resolve(player, 1f) != null, "personal-radio");
            command(player, "radio", "off");

            // Removes every test entry and saves, then resets the box to the values persist
            // expects after a restart: station 0, active, volume 1.1 and not global.
            p.ambiences().zones.remove("testzone");
            p.ambiences().rules.remove("testcombat");
            p.ambiences().rules.remove("testboss");
            p.ambiences().rules.remove("testbiome");
            p.ambiences().discs.remove("testdisc");
            p.ambiences().save();
            p.ambiences().clear(player);
            p.state().stations.remove(playlist.id);
            box.station = 0;
            box.active = true;
            box.volume = 1.1f;
            box.global = false;
        } finally {
            player.setOp(wasOp);
        }
    }

    void persist() {
        // Expects the state left by run and player: queue [Reforged, Chill], radius 96, shuffle
        // on, not paused, one box and one preference of 1.0.
        check(p.state().stations.containsKey(0), "restart-station");
        Station s = p.state().stations.get(0);
        check(s.queue.equals(Arrays.asList("Reforged", "Chill")), "restart-playlist");
        check(s.radius == 96 && s.shuffle && !s.paused, "restart-station-settings");
        check(p.state().boxes.size() == 1, "restart-jukebox");
        // The check above ensures this is the only box.
        RadioBox b = p.state().boxes.values().iterator().next();
        check(b.active && b.station == 0 && b.volume > 1 && !b.global, "restart-box-settings");
        check(p.state().preferences.size() == 1 && p.state().preferences.values().iterator().next() == 1.0f, "restart-player-volume");
        p.getLogger().info("PERSISTENCE PASS checks=" + checks);
    }

    @SuppressWarnings("unchecked")
    void protocol() throws Exception {
        // Loads server classes by name for the login, configuration and game states in both
        // directions, reads each static *_TEMPLATE field and lists its packets; any missing class,
        // field or method aborts with an exception.
        JsonObject result = new JsonObject();
        Class<?> provider = Class.forName("net.minecraft.network.ProtocolInfo$DetailsProvider");
        Class<?> detail = Class.forName("net.minecraft.network.ProtocolInfo$Details");
        Class<?> visitor = Class.forName("net.minecraft.network.ProtocolInfo$Details$PacketVisitor");
        Class<?> packet = Class.forName("net.minecraft.network.protocol.PacketType");
        for (String state : Arrays.asList("login", "configuration", "game")) {
            String prefix = state.equals("game") ? "Game" : state.equals("login") ? "Login" : "Configuration";
            Class<?> protocols = Class.forName("net.minecraft.network.protocol." + state + "." + prefix + "Protocols");
            for (String flow : Arrays.asList("CLIENTBOUND", "SERVERBOUND")) {
                JsonObject ids = new JsonObject();
                Object template = protocols.getField(flow + "_TEMPLATE").get(null);
                Object descriptions = provider.getMethod("details").invoke(template);
                // The proxy records the packet id string and the integer id only for accept calls
                // and returns null for every other method, so keys such as game_clientbound map
                // ids to numbers.
                Object callback = Proxy.newProxyInstance(visitor.getClassLoader(), new Class<?>[]{visitor}, (proxy, method, args) -> {
                    if (method.getName().equals("accept")) {
                        ids.addProperty(packet.getMethod("id").invoke(args[0]).toString(), (Integer) args[1]);
                    }
                    return null;
                });
                detail.getMethod("listPackets", visitor).invoke(descriptions, callback);
                result.add(state + "_" + flow.toLowerCase(Locale.ROOT), ids);
            }
        }
        AtomicFiles.write(p.getDataFolder().toPath().resolve("protocol.json"), result.toString());
        p.getLogger().info("PROTOCOL INFO READY");
    }

    @SuppressWarnings("deprecation")
    void migration() throws Exception {
        // Expects legacy data imported as station 88 with one song, a fixed owner UUID, shuffle on
        // and radius 32; the song's fractional time must round to 3 ticks.
        Station s = p.state().stations.get(88);
        check(s != null && s.queue.equals(Collections.singletonList("LegacySong")), "legacy-station");
        check(s.owner.equals(UUID.fromString("19cd46b4-5227-3575-9cbf-64f1bc95421f")) && s.shuffle && s.radius == 32, "legacy-owner-radius");
        check(p.track("LegacySong").ticks() == 3, "legacy-track-fraction");
        // Takes the first box, so it assumes the import produced the box under test.
        RadioBox b = p.state().boxes.values().iterator().next();
        check(b.active && b.global && b.station == 88 && b.volume == 1.0f, "legacy-box");
        check(Files.exists(p.getDataFolder().toPath().resolve("migration-complete")), "migration-marker");
        // Files.walk searches the backups folder recursively, so config.yml may sit in any
        // subfolder.
        try (Stream<Path> stream = Files.walk(p.getDataFolder().toPath().resolve("backups"))) {
            check(stream.anyMatch(f -> f.getFileName().toString().equals("config.yml")), "legacy-backup");
        }
        p.getLogger().info("MIGRATION PASS checks=" + checks);
    }
}
