/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {
    public enum DamageCause { ENTITY_ATTACK, FALL, FIRE }
    private final Entity entity;
    /**
     * Cause and damage are dropped; Bukkit keeps them for getCause and getDamage.
     */
    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
