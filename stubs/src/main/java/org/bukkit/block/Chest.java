// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;

/**
 * In a double chest, getInventory is the inventory of both halves, as on Paper, and
 * getBlockInventory this half's own.
 */
public class Chest extends Container {
    private DoubleChest doubleChest;

    public Chest() {
        super(Material.CHEST);
    }

    public Block getBlock() {
        return new Block(getType());
    }

    @Override
    public Inventory getInventory() {
        return doubleChest == null ? getBlockInventory() : doubleChest.getInventory();
    }

    public Inventory getBlockInventory() {
        return super.getInventory();
    }

    void joinDoubleChest(DoubleChest doubleChest) {
        this.doubleChest = doubleChest;
    }
}
