/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Lacks Bukkit's getTaskId and isCancelled.
 */
public class BukkitTask {
    final Plugin plugin; final Runnable work; final long period; long next; volatile boolean cancelled;
    BukkitTask(Plugin plugin, Runnable work, long next, long period) { this.plugin = plugin; this.work = work; this.next = next; this.period = period; }
    public Plugin getOwner() { return plugin; }
    public void cancel() { cancelled = true; }
}
