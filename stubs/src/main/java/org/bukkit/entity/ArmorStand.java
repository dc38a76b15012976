// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public class ArmorStand extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();

    public ArmorStand() {
        super(EntityType.ARMOR_STAND);
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }
}
