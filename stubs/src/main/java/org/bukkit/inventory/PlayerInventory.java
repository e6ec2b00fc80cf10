/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.inventory;

/** 36 slots; the held item is one of the first nine. */
public class PlayerInventory extends Inventory {
    private int held;
    public PlayerInventory(InventoryHolder holder) { super(holder, 36, "Inventory"); }
    /**
     * Any slot is accepted; Bukkit throws unless it is 0 to 8.
     */
    public void setHeldItemSlot(int slot) { held = slot; }
    public ItemStack getItemInMainHand() { return getItem(held); } public void setItemInMainHand(ItemStack item) { setItem(held, item); }
}
