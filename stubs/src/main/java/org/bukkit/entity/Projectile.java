// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.entity;

public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(EntityType type, Entity shooter) {
        super(type);
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
