/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Nested values addressed by dotted paths, as read from and written to YAML. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) { return get(path, null); }
    public Object get(String path, Object fallback) {
        int dot = path.indexOf('.');
        Object value = values.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) return value instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), fallback) : fallback;
        return value == null ? fallback : value;
    }
    /** A null value removes the entry; a map becomes a section. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        // Stores a map as a new section. Bukkit's own set keeps the map as given.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = values.get(path.substring(0, dot));
            if (!(child instanceof ConfigurationSection)) { if (value == null) return; child = new ConfigurationSection(); values.put(path.substring(0, dot), child); }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) values.remove(path);
        else if (value instanceof Map<?, ?> map) { ConfigurationSection s = new ConfigurationSection(); for (Map.Entry<?, ?> e : map.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue()); values.put(path, s); }
        else values.put(path, value);
    }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String fallback) { Object v = get(path); return v == null || v instanceof ConfigurationSection ? fallback : v.toString(); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int fallback) { return get(path) instanceof Number n ? n.intValue() : fallback; }
    public long getLong(String path) { return getLong(path, 0); }
    public long getLong(String path, long fallback) { return get(path) instanceof Number n ? n.longValue() : fallback; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double fallback) { return get(path) instanceof Number n ? n.doubleValue() : fallback; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean b ? b : fallback; }
    /**
     * Every non-null element that is not a map becomes a string here, nested lists included;
     * Bukkit keeps only strings and primitive wrapper values.
     */
    public List<String> getStringList(String path) { List<String> list = new ArrayList<>(); if (get(path) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map)) list.add(String.valueOf(o)); return list; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    /** The keys of this level; the plug-in asks for no deeper ones. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }
    /** Plain maps and lists, for the YAML writer. */
    protected Map<String, Object> plain() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? s.plain() : e.getValue());
        return out;
    }
}
