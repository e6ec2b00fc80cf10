/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command that plugin.yml declares, run by the plug-in's executor. */
public class PluginCommand extends Command {
    private final Plugin plugin; private CommandExecutor executor; private TabCompleter completer;
    public PluginCommand(String name, Plugin plugin) { super(name); this.plugin = plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled() || executor == null) { sender.sendMessage("Unknown command"); return false; }
        // Bukkit also checks the command's permission and prints its usage when this returns
        // false.
        return executor.onCommand(sender, this, label, args);
    }
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null || !plugin.isEnabled() ? Collections.emptyList() : completer.onTabComplete(sender, this, alias, args);
    }
}
