// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Has handlers of its own, apart from InventoryClickEvent's, as on Paper.
 */
public class CraftItemEvent extends InventoryInteractEvent {
    private final ItemStack result;

    public CraftItemEvent(InventoryView view, ItemStack result) {
        super(view);
        this.result = result;
    }

    public ItemStack getCurrentItem() {
        return result;
    }
}
