// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * A minecart with a chest.
 */
public class StorageMinecart extends Entity implements InventoryHolder {
    private final Inventory inventory = new Inventory(InventoryType.CHEST, this, 27);

    public StorageMinecart() {
        super(EntityType.CHEST_MINECART);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
