/* Stand-in game server (not the real one): loads plug-ins and runs them on one main thread. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: one world, "world", whose blocks are a map; offline mode; 20 ticks a second
 * on one main thread that runs scheduled tasks and console lines. A console line is one of the
 * verbs below, which do the players' part, or else a console command. No networking, no world
 * generation, no physics.
 */
public class Server {
    public static final String VERSION = "1.21.4-R0.1-SNAPSHOT";
    private final File folder;
    private final World world = new World(this, "world");
    private final Location spawn = new Location(world, 0.5, 64, 0.5);
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final PluginManager plugins = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler((task, e) -> log(Level.WARNING, "Task of " + (task.getOwner() == null ? "the server" : task.getOwner().getName()) + " failed", e));
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private final List<String> output = new ArrayList<>();
    private volatile boolean running;
    private Thread main;

    public Server(File folder) { this.folder = folder; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "."));
        server.start();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) { String l = line; server.work.add(() -> server.execute(l)); }
            } catch (IOException ignored) { }
        }, "Console");
        input.setDaemon(true); input.start();
        server.main.join();
        System.exit(0);
    }

    /** Loads every jar in plugins/, then the plug-ins that the given class loaders hold, and enables them on the main thread. */
    public void start(ClassLoader... loaders) throws Exception {
        Bukkit.setServer(this); running = true;
        CompletableFuture<Void> ready = new CompletableFuture<>();
        main = new Thread(() -> {
            try {
                File[] jars = new File(folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
                // Jars load in whatever order listFiles gives, which Java leaves unspecified, with
                // no sorting by depend or softdepend entries, unlike the real server.
                if (jars != null) for (File jar : jars) load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader()));
                for (ClassLoader loader : loaders) load(loader);
                for (JavaPlugin p : plugins.plugins()) { print("Enabling " + p.getName() + " v" + p.getDescription().getVersion()); plugins.enablePlugin(p); }
                print("Done: world \"world\" ready, " + VERSION);
                ready.complete(null);
            } catch (Throwable e) { running = false; ready.completeExceptionally(e); return; }
            while (running) {
                long start = System.nanoTime();
                for (Runnable r; (r = work.poll()) != null; ) r.run();
                scheduler.tick();
                long rest = 50 - (System.nanoTime() - start) / 1_000_000;
                if (rest > 0) try { Thread.sleep(rest); } catch (InterruptedException e) { running = false; }
            }
        }, "Server thread");
        main.start();
        ready.get();
    }

    private void load(ClassLoader loader) throws Exception {
        PluginDescriptionFile d;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { if (in == null) throw new IOException("No plugin.yml"); d = new PluginDescriptionFile(in); }
        JavaPlugin p = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
        p.init(this, d, new File(new File(folder, "plugins"), d.getName()), loader);
        plugins.add(p);
    }

    /** Disables the plug-ins and ends the main thread; from another thread it waits for that. */
    public void stop() throws InterruptedException {
        if (Thread.currentThread() != main) { work.add(() -> { try { stop(); } catch (InterruptedException ignored) { } }); main.join(30_000); return; }
        List<JavaPlugin> all = new ArrayList<>(plugins.plugins());
        for (int i = all.size() - 1; i >= 0; i--) { print("Disabling " + all.get(i).getName()); plugins.disablePlugin(all.get(i)); }
        running = false; print("Server stopped");
    }

    /** Runs work on the main thread and waits for its result. */
    public <T> T call(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task); work.add(f);
        try { return f.get(60, TimeUnit.SECONDS); } catch (ExecutionException e) { throw e.getCause() instanceof Exception x ? x : e; }
    }
    /** Runs one console line on the main thread and returns what was printed meanwhile. */
    public String run(String line) throws Exception {
        return call(() -> { int from; synchronized (output) { from = output.size(); } execute(line); synchronized (output) { return String.join("\n", output.subList(from, output.size())); } });
    }
    /** Waits until the main thread has run this many more ticks. */
    public void ticks(int count) throws Exception { FutureTask<Void> f = new FutureTask<>(() -> null); scheduler.runTaskLater(null, f, count); f.get(60, TimeUnit.SECONDS); }
    public List<String> output() { synchronized (output) { return new ArrayList<>(output); } }

    public void print(String line) { synchronized (output) { output.add(line); } System.out.println(line); }
    public void log(Level level, String message, Throwable e) {
        StringWriter trace = new StringWriter();
        if (e != null) e.printStackTrace(new PrintWriter(trace));
        print("[" + level + "] " + message + (e == null ? "" : "\n" + trace.toString().trim()));
    }
    public Logger logger(String name) {
        Logger l = new Logger(name, null) { };
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log(r.getLevel(), "[" + name + "] " + r.getMessage(), r.getThrown()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    public PluginManager getPluginManager() { return plugins; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld() { return world; }
    /**
     * A snapshot copy, whereas Bukkit returns a read-only view of the online players.
     */
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public Player getPlayerExact(String name) { for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p; return null; }
    /**
     * Only players who have joined since this stub started are known, whereas Bukkit also returns
     * players from saved data of earlier sessions.
     */
    public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }

    private Player player(String name) { Player p = getPlayerExact(name); if (p == null) throw new IllegalArgumentException("No player online: " + name); return p; }
    private Block block(String[] w, int at) { return world.getBlockAt(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2])); }
    private void call(Event e) { plugins.callEvent(e); }
    private static String rest(String line, int words) { String[] parts = line.stripLeading().split(" +", words + 1); return parts.length > words ? parts[words] : ""; }

    /** A command as a player or the console types it, without the slash. */
    public void dispatch(CommandSender sender, String line) {
        // Splitting on single spaces and then matching a plug-in's command by its declared name
        // alone means aliases and plugin-prefixed labels are not resolved, unlike the real
        // server's command map.
        String[] parts = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = command(parts[0]);
        if (command == null) { sender.sendMessage("Unknown command: " + parts[0]); return; }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
    private PluginCommand command(String name) { for (JavaPlugin p : plugins.plugins()) if (p.getCommand(name) != null) return p.getCommand(name); return null; }

    /** One console line: a verb below, or else a console command. */
    public void execute(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        try {
            switch (w[0]) {
                case "join" -> {
                    if (getPlayerExact(w[1]) != null) throw new IllegalArgumentException(w[1] + " is already online");
                    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8));
                    Player p = known.computeIfAbsent(id, u -> new Player(this, w[1], u, spawn));
                    p.setOnline(true); online.put(p.getName(), p); print(p.getName() + " joined the game");
                    call(new PlayerJoinEvent(p));
                }
                case "quit" -> { Player p = player(w[1]); call(new PlayerQuitEvent(p)); p.setOnline(false); p.closeInventory(); online.remove(p.getName()); print(p.getName() + " left the game"); }
                case "op", "deop" -> player(w[1]).setOp(w[0].equals("op"));
                case "tp" -> player(w[1]).teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), w.length > 6 ? Float.parseFloat(w[5]) : 0, w.length > 6 ? Float.parseFloat(w[6]) : 0));
                case "as" -> dispatch(player(w[1]), rest(line, 2));
                case "sneak" -> player(w[1]).setSneaking(w[2].equals("on"));
                case "place" -> {
                    Player p = player(w[1]); Block b = block(w, 2); Material before = b.getType(), type = Material.valueOf(w[5]);
                    b.setType(type); BlockPlaceEvent e = new BlockPlaceEvent(b, p); call(e);
                    if (e.isCancelled()) b.setType(before);
                }
                case "break" -> { Block b = block(w, 2); BlockBreakEvent e = new BlockBreakEvent(b, player(w[1])); call(e); if (!e.isCancelled()) b.setType(Material.AIR); }
                case "explode" -> {
                    Block center = block(w, 1); List<Block> hit = new ArrayList<>();
                    // Every non-air block in the 5 by 5 by 5 cube around the center is hit, with
                    // no ray tracing or blast resistance as in the real game.
                    for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++) for (int z = -2; z <= 2; z++) { Block b = world.getBlockAt(center.getX() + x, center.getY() + y, center.getZ() + z); if (b.getType() != Material.AIR) hit.add(b); }
                    EntityExplodeEvent e = new EntityExplodeEvent(new Entity(EntityType.TNT, center.getLocation()), center.getLocation(), hit, 1f); call(e);
                    if (!e.isCancelled()) for (Block b : e.blockList()) b.setType(Material.AIR);
                }
                case "click" -> { Player p = player(w[1]); call(new PlayerInteractEvent(p, w[2].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, p.getItemInHand(), block(w, 3), BlockFace.UP)); }
                case "hold" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                case "slot", "drag" -> {
                    Player p = player(w[1]); InventoryView view = p.getOpenInventory(); int slot = Integer.parseInt(w[2]);
                    if (view == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
                    ItemStack stone = new ItemStack(Material.STONE);
                    Event e = w[0].equals("slot") ? new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, slot, ClickType.LEFT, InventoryAction.PICKUP_ALL) : new InventoryDragEvent(view, stone, null, false, Map.of(slot, stone));
                    call(e);
                    // An uncancelled click takes the item; an uncancelled drag puts one down.
                    if (!e.isCancelled() && slot < view.getTopInventory().getSize()) { view.getTopInventory().setItem(slot, w[0].equals("slot") ? null : stone); print("[" + w[0] + " " + p.getName() + "] slot " + slot + " changed"); }
                }
                case "hit" -> { Player p = player(w[1]); call(new EntityDamageByEntityEvent(p, new Entity(EntityType.valueOf(w[2]), p.getLocation()), EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1)); }
                case "die" -> call(new PlayerDeathEvent(player(w[1])));
                // The player is moved to spawn before the event fires, so a respawn location that
                // a listener sets has no effect here; the real server moves the player after the
                // event.
                case "respawn" -> { Player p = player(w[1]); p.teleport(spawn); call(new PlayerRespawnEvent(p, spawn)); }
                case "packstatus" -> call(new PlayerResourcePackStatusEvent(player(w[1]), PlayerResourcePackStatusEvent.Status.valueOf(w[2])));
                case "biome" -> world.biome(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Biome.valueOf(w[3]));
                case "tab" -> {
                    String text = rest(line, 1); CommandSender sender = console;
                    if (w.length > 2 && getPlayerExact(w[1]) != null) { sender = getPlayerExact(w[1]); text = rest(text, 1); }
                    String[] parts = text.split(" ", -1); PluginCommand command = command(parts[0]);
                    if (command == null) throw new IllegalArgumentException("Unknown command: " + parts[0]);
                    print("[tab] " + String.join(" ", command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
                }
                case "hear" -> { Player p = player(w[1]); print("[hear " + p.getName() + "] " + p.hearing()); }
                case "stop" -> stop();
                default -> dispatch(console, line.trim());
            }
        } catch (RuntimeException | InterruptedException e) { print("Error: " + e.getMessage()); }
    }
}
