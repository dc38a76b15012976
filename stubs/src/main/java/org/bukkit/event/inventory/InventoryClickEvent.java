// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots count the top inventory's slots first, then the player's own.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        Inventory top = getView().getTopInventory();
        if (rawSlot < top.getSize()) return top.getItem(rawSlot);
        return getView().getBottomInventory().getItem(rawSlot - top.getSize());
    }
}
