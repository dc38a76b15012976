// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND,
    ARROW,
    CHEST_MINECART,
    ENDER_PEARL,
    FIREWORK_ROCKET,
    ITEM,
    ITEM_FRAME,
    PLAYER,
    VILLAGER,
    WIND_CHARGE,
    ZOMBIE
}
