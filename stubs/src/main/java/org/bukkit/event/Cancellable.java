/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event;

/** Marks the events whose cancellation handlers with ignoreCancelled respect. */
public interface Cancellable { boolean isCancelled(); void setCancelled(boolean cancel); }
