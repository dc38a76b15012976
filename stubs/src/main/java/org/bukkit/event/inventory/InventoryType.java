// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event.inventory;

public enum InventoryType {
    ANVIL,
    CHEST,
    ENDER_CHEST,
    MERCHANT,
    PLAYER,
    SMITHING,
    WORKBENCH
}
