// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.entity;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Villager extends Entity implements InventoryHolder {
    private final Inventory inventory = new Inventory(InventoryType.CHEST, this, 8);

    public Villager() {
        super(EntityType.VILLAGER);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
