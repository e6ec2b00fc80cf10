/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.command;

import org.bukkit.ChatColor;
import org.bukkit.Server;

/** The console: holds every permission; what it is told is printed. */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    public ConsoleCommandSender(Server server) { this.server = server; }
    public void sendMessage(String message) { server.print(ChatColor.stripColor(message)); }
    /**
     * Always true; Bukkit's console is refused a permission whose default is false.
     */
    public boolean hasPermission(String name) { return true; }
    public String getName() { return "CONSOLE"; }
}
