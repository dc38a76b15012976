// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Host part: joins two placed chests into one double chest.
 */
public class DoubleChest implements InventoryHolder {
    private final Chest leftSide;
    private final DoubleChestInventory inventory;

    public DoubleChest(Chest leftSide, Chest rightSide) {
        this.leftSide = leftSide;
        this.inventory = new DoubleChestInventory(this, leftSide.getBlockInventory(), rightSide.getBlockInventory());
        leftSide.joinDoubleChest(this);
        rightSide.joinDoubleChest(this);
    }

    public InventoryHolder getLeftSide() {
        return leftSide;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
