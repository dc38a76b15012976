// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.block;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Chest leftSide;
    private final Inventory inventory = new Inventory(InventoryType.CHEST, this, 54);

    public DoubleChest(Chest leftSide) {
        this.leftSide = leftSide;
    }

    public InventoryHolder getLeftSide() {
        return leftSide;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
