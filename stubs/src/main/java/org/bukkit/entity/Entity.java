// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

/**
 * A removed entity is dead and no longer valid, and its world drops it.
 */
public class Entity {
    private final EntityType type;
    private final UUID uniqueId;
    private boolean dead;

    public Entity(EntityType type) {
        this(type, UUID.randomUUID());
    }

    protected Entity(EntityType type, UUID uniqueId) {
        this.type = type;
        this.uniqueId = uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void remove() {
        dead = true;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isValid() {
        return !dead;
    }
}
