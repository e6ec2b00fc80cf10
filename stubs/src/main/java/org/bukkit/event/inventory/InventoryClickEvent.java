/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view; private final int slot;
    /**
     * Slot type, click and action are dropped; Bukkit keeps them.
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) { this.view = view; this.slot = slot; }
    public InventoryView getView() { return view; } public Player getWhoClicked() { return view.getPlayer(); } public int getRawSlot() { return slot; }
}
