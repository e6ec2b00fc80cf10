/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    /**
     * Only the view is kept; Bukkit also keeps the cursors and dragged slots.
     */
    public InventoryDragEvent(InventoryView view, ItemStack cursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) { this.view = view; }
    public InventoryView getView() { return view; } public Player getWhoClicked() { return view.getPlayer(); }
}
