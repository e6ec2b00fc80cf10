/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, main, version, commands and permissions with their defaults. */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;
    public PluginDescriptionFile(InputStream in) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        if (!(root instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) root; yaml = map;
        // Bukkit also requires a version and throws InvalidDescriptionException instead.
        if (getName() == null || getMain() == null) throw new IllegalArgumentException("plugin.yml needs a name and a main class");
    }
    public String getName() { return (String) yaml.get("name"); }
    public String getMain() { return (String) yaml.get("main"); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    @SuppressWarnings("unchecked") public Map<String, Object> getCommands() { return yaml.get("commands") instanceof Map ? (Map<String, Object>) yaml.get("commands") : Collections.emptyMap(); }
    /** The declared default of a permission (true, false, op, not op), or null when undeclared. */
    public String permissionDefault(String name) {
        if (!(yaml.get("permissions") instanceof Map<?, ?> all) || !(all.get(name) instanceof Map<?, ?> p)) return null;
        return String.valueOf(p.containsKey("default") ? p.get("default") : "op");
    }
}
