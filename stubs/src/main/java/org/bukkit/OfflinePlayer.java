/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer { String getName(); UUID getUniqueId(); }
