// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

/**
 * getContents gives every slot, as on Paper: the 36 storage slots, the 4 armour slots, then the
 * off hand. getStorageContents gives the 36.
 */
public class PlayerInventory extends Inventory {
    private static final int OFF_HAND_SLOT = 40;

    public PlayerInventory(InventoryHolder holder) {
        super(InventoryType.PLAYER, holder, 41);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), 36);
    }

    public ItemStack getItemInOffHand() {
        return getItem(OFF_HAND_SLOT);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND_SLOT, item);
    }
}
