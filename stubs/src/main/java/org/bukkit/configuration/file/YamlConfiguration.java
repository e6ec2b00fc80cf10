/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** YAML through snakeyaml; keys are read as text, so "0:" is the key "0". */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() { DumperOptions o = new DumperOptions(); o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK); o.setIndent(2); return new Yaml(new SafeConstructor(new LoaderOptions()), new org.yaml.snakeyaml.representer.Representer(o), o); }
    @Override public String saveToString() { return values.isEmpty() ? "" : yaml().dump(plain()); }
    @Override public void loadFromString(String text) throws IOException {
        Object root;
        // Bad YAML throws IOException here; Bukkit throws InvalidConfigurationException instead.
        try { root = yaml().load(text); } catch (YAMLException e) { throw new IOException("Invalid YAML: " + e.getMessage(), e); }
        if (root != null && !(root instanceof Map)) throw new IOException("The YAML top level is not a map");
        values.clear();
        if (root != null) for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }
}
