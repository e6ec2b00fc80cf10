/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter { List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args); }
