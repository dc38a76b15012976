// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class MerchantInventory extends Inventory {
    public MerchantInventory(InventoryHolder merchant) {
        super(InventoryType.MERCHANT, merchant, 3);
    }
}
