// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.InventoryHolder;

public abstract class HumanEntity extends Entity implements InventoryHolder {
    protected HumanEntity(UUID uniqueId) {
        super(EntityType.PLAYER, uniqueId);
    }
}
