/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Holds the loaded plug-ins and their listeners, and answers permission checks from plugin.yml defaults. */
public class PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, EventHandler spec) {}
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    public PluginManager(Server server) { this.server = server; }

    public void add(JavaPlugin plugin) { plugins.add(plugin); }
    public List<JavaPlugin> plugins() { return plugins; }
    public Plugin getPlugin(String name) { for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p; return null; }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found; Bukkit also registers non-public handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true); handlers.add(new Handler(plugin, listener, m, spec));
        }
        handlers.sort(Comparator.comparing(h -> h.spec().priority()));
    }

    /** Runs each handler that takes this event, by priority; handlers with ignoreCancelled skip a cancelled event. */
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { h.method().invoke(h.listener(), event); }
            catch (InvocationTargetException e) { server.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause()); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    public void enablePlugin(JavaPlugin plugin) { if (!plugin.isEnabled()) plugin.setEnabled(true); }
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin p) || !p.isEnabled()) return;
        p.setEnabled(false); handlers.removeIf(h -> h.plugin() == plugin); server.getScheduler().cancelTasks(plugin);
    }

    /** A permission declared in a plugin.yml takes its default; an undeclared one is for operators. */
    public boolean permitted(String permission, boolean op) {
        for (JavaPlugin p : plugins) {
            String d = p.getDescription().permissionDefault(permission);
            // Only true, op and not op are read; Bukkit also accepts spellings such as notop or
            // !op.
            if (d != null) return d.equals("true") || d.equals("op") && op || d.equals("not op") && !op;
        }
        return op;
    }
}
