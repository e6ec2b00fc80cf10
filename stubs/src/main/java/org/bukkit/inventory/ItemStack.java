/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.inventory;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type; private int amount; private ItemMeta meta = new ItemMeta();
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    /** A copy, as on the real server: changes count once set back with setItemMeta. */
    public ItemMeta getItemMeta() { return meta.clone(); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? new ItemMeta() : meta.clone(); return true; }
    @Override public String toString() { return type + (amount == 1 ? "" : " x" + amount) + (meta.hasDisplayName() ? " " + ChatColor.stripColor(meta.getDisplayName()) : ""); }
}
