/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder; private final ItemStack[] items; private final String title;
    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }
    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return slot < 0 || slot >= items.length ? null : items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public int first(Material type) { for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == type) return i; return -1; }
    /** Puts each item in the first empty slot; what finds no room is returned by its argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        // Only empty slots are used; Bukkit first tops up matching stacks.
        for (int n = 0; n < add.length; n++) { int free = -1; for (int i = 0; i < items.length && free < 0; i++) if (items[i] == null) free = i; if (free < 0) left.put(n, add[n]); else items[free] = add[n]; }
        return left;
    }
}
