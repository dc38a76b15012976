// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Shares EntityDamageEvent's handlers, as on Paper.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
