// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    private ItemStack result;

    public CraftingInventory() {
        super(InventoryType.WORKBENCH, null, 9);
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
