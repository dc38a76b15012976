// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * A block with an inventory of 27 slots.
 */
public class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory = new Inventory(InventoryType.CHEST, this, 27);

    public Container(Material type) {
        super(type);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
