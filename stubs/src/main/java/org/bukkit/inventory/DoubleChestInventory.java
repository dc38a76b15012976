// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/**
 * A view of both halves of a double chest: the left half's slots, then the right half's. A change
 * through it is a change to the half that holds the slot.
 */
public class DoubleChestInventory extends Inventory {
    private final Inventory leftSide;
    private final Inventory rightSide;

    public DoubleChestInventory(InventoryHolder holder, Inventory leftSide, Inventory rightSide) {
        super(InventoryType.CHEST, holder, 0);
        this.leftSide = leftSide;
        this.rightSide = rightSide;
    }

    public Inventory getLeftSide() {
        return leftSide;
    }

    public Inventory getRightSide() {
        return rightSide;
    }

    @Override
    public int getSize() {
        return leftSide.getSize() + rightSide.getSize();
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) contents[slot] = getItem(slot);
        return contents;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < leftSide.getSize() ? leftSide.getItem(slot) : rightSide.getItem(slot - leftSide.getSize());
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        if (slot < leftSide.getSize()) leftSide.setItem(slot, item);
        else rightSide.setItem(slot - leftSide.getSize(), item);
    }
}
