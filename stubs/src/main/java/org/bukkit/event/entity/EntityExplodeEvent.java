// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    public EntityExplodeEvent(Entity entity) {
        super(entity);
    }
}
