/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;

/** Tasks run on the server's main thread, once a tick; other threads may schedule work too. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final BiConsumer<BukkitTask, Throwable> failure;
    private long tick;
    public BukkitScheduler(BiConsumer<BukkitTask, Throwable> failure) { this.failure = failure; }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable work, long delay, long period) { BukkitTask t = new BukkitTask(plugin, work, tick + Math.max(1, delay), Math.max(1, period)); tasks.add(t); return t; }
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable work, long delay) { BukkitTask t = new BukkitTask(plugin, work, tick + Math.max(1, delay), -1); tasks.add(t); return t; }
    /** As on the server, a call that has started can no longer be cancelled. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> work) {
        FutureTask<T> f = new FutureTask<>(work) {
            private boolean started;
            @Override public void run() { synchronized (this) { if (isCancelled()) return; started = true; } super.run(); }
            @Override public synchronized boolean cancel(boolean interrupt) { return !started && super.cancel(interrupt); }
        };
        runTaskLater(plugin, f, 0); return f;
    }
    public synchronized void cancelTasks(Plugin plugin) { for (BukkitTask t : tasks) if (t.plugin == plugin) t.cancel(); tasks.removeIf(t -> t.plugin == plugin); }

    /** One tick: runs each task that is due, in the order scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) { tick++; for (BukkitTask t : tasks) if (!t.cancelled && t.next <= tick) due.add(t); }
        for (BukkitTask t : due) {
            if (t.cancelled) continue;
            // Task exceptions go to the failure callback here, whereas the real server logs them.
            try { t.work.run(); } catch (Throwable e) { failure.accept(t, e); }
            synchronized (this) { if (t.period > 0) t.next = tick + t.period; else t.cancelled = true; }
        }
        synchronized (this) { tasks.removeIf(t -> t.cancelled); }
    }
}
