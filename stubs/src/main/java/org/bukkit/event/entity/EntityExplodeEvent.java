/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event implements Cancellable {
    private final List<Block> blocks;
    /**
     * Only the block list is kept; Bukkit also keeps entity, location and yield.
     */
    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks, float yield) { this.blocks = blocks; }
    public List<Block> blockList() { return blocks; }
}
