/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed; private final Player player;
    public BlockPlaceEvent(Block placed, Player player) { this.placed = placed; this.player = player; }
    public Block getBlockPlaced() { return placed; } public Player getPlayer() { return player; }
}
