// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Entity {
    private final ItemStack item;

    public ItemFrame(ItemStack item) {
        super(EntityType.ITEM_FRAME);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
