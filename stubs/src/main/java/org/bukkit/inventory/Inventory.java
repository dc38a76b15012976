// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/**
 * Holds the stacks themselves: a change to a stack taken from it is a change to the inventory.
 */
public class Inventory {
    private final InventoryType type;
    private final InventoryHolder holder;
    private final ItemStack[] contents;

    public Inventory(InventoryType type, InventoryHolder holder, int size) {
        this.type = type;
        this.holder = holder;
        this.contents = new ItemStack[size];
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    /**
     * The slots that items are put into; all of them, but for a player's inventory.
     */
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    /**
     * Puts the stack in the first empty storage slot. Returns false when there is none.
     */
    public boolean addItem(ItemStack item) {
        ItemStack[] storage = getStorageContents();
        for (int slot = 0; slot < storage.length; slot++) {
            if (storage[slot] == null || storage[slot].getAmount() <= 0) {
                setItem(slot, item);
                return true;
            }
        }
        return false;
    }
}
