// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/**
 * getContents gives the 36 storage slots. The off hand is kept apart.
 */
public class PlayerInventory extends Inventory {
    private ItemStack itemInOffHand;

    public PlayerInventory(InventoryHolder holder) {
        super(InventoryType.PLAYER, holder, 36);
    }

    public ItemStack getItemInOffHand() {
        return itemInOffHand;
    }

    public void setItemInOffHand(ItemStack item) {
        itemInOffHand = item;
    }
}
