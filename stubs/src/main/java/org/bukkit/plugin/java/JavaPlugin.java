/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server; private PluginDescriptionFile description; private File folder; private ClassLoader loader; private Logger logger;
    private final Map<String, PluginCommand> commands = new java.util.HashMap<>();
    private FileConfiguration config; private boolean enabled;

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File folder, ClassLoader loader) {
        this.server = server; this.description = description; this.folder = folder; this.loader = loader; this.logger = server.logger(description.getName());
        for (String name : description.getCommands().keySet()) commands.put(name.toLowerCase(java.util.Locale.ROOT), new PluginCommand(name, this));
    }
    public void onEnable() {}
    public void onDisable() {}
    public final boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        try { if (enable) onEnable(); else onDisable(); } catch (RuntimeException e) { logger.log(Level.SEVERE, "Error while " + (enable ? "enabling" : "disabling") + " " + getName(), e); }
    }
    public String getName() { return description.getName(); }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return folder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(java.util.Locale.ROOT)); }
    public InputStream getResource(String name) { return loader.getResourceAsStream(name); }

    public void saveDefaultConfig() {
        File file = new File(folder, "config.yml");
        if (file.exists()) return;
        // A missing bundled config.yml is skipped silently in this stub, while the real
        // saveResource throws IllegalArgumentException.
        try (InputStream in = getResource("config.yml")) { if (in == null) return; Files.createDirectories(folder.toPath()); Files.copy(in, file.toPath()); }
        catch (IOException e) { logger.log(Level.SEVERE, "Could not save config.yml", e); }
    }
    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    /** A config that cannot be read leaves an empty one, and the error is logged. */
    public void reloadConfig() {
        // Unlike the real JavaPlugin, this stub does not set the bundled config.yml as defaults,
        // so keys absent from the file read as missing.
        config = new YamlConfiguration();
        File file = new File(folder, "config.yml");
        try { if (file.exists()) config.load(file); } catch (IOException e) { logger.log(Level.SEVERE, "Cannot load " + file, e); }
    }
}
