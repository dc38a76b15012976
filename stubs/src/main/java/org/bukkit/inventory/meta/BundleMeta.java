// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class BundleMeta extends ItemMeta {
    private final List<ItemStack> items = new ArrayList<>();

    public List<ItemStack> getItems() {
        return new ArrayList<>(items);
    }

    public void addItem(ItemStack item) {
        items.add(item);
    }
}
