/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class ItemMeta implements Cloneable {
    private String name; private List<String> lore;
    public void setDisplayName(String name) { this.name = name; } public String getDisplayName() { return name; } public boolean hasDisplayName() { return name != null; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); } public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); } public boolean hasLore() { return lore != null; }
    @Override public ItemMeta clone() { ItemMeta m = new ItemMeta(); m.name = name; m.setLore(lore); return m; }
}
