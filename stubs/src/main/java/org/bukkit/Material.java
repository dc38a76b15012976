// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit;

public enum Material {
    AIR,
    BARREL,
    BUNDLE,
    CHEST,
    COPPER_SPEAR,
    DIAMOND_SPEAR,
    ELYTRA,
    ENDER_PEARL,
    FIREWORK_ROCKET,
    FURNACE,
    GOLDEN_SPEAR,
    HOPPER,
    IRON_SPEAR,
    MACE,
    NETHERITE_SPEAR,
    RED_SHULKER_BOX,
    SHULKER_BOX,
    STONE_SPEAR,
    TRIDENT,
    WIND_CHARGE,
    WOODEN_SPEAR
}
