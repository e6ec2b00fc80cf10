/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player; private final Inventory top;
    public InventoryView(Player player, Inventory top) { this.player = player; this.top = top; }
    public Inventory getTopInventory() { return top; } public Player getPlayer() { return player; }
}
