/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event;

public abstract class Event {
    /**
     * Unlike Bukkit, every event here can be cancelled, Cancellable or not.
     */
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
