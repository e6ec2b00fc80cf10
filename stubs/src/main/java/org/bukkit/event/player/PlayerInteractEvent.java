/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action; private final ItemStack item; private final Block block;
    /**
     * The face is ignored in this stub; the real event keeps it for getBlockFace.
     */
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block block, BlockFace face) { super(player); this.action = action; this.item = item; this.block = block; }
    public Action getAction() { return action; } public ItemStack getItem() { return item; } public Block getClickedBlock() { return block; }
}
