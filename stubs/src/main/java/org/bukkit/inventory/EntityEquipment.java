// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory;

/**
 * Unlike Paper, only the main hand can be set here; other slots stay null.
 */
public class EntityEquipment {
    private ItemStack itemInMainHand;
    private ItemStack itemInOffHand;
    private ItemStack helmet;
    private ItemStack chestplate;
    private ItemStack leggings;
    private ItemStack boots;

    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        itemInMainHand = item;
    }

    public ItemStack getItemInOffHand() {
        return itemInOffHand;
    }

    public ItemStack getHelmet() {
        return helmet;
    }

    public ItemStack getChestplate() {
        return chestplate;
    }

    public ItemStack getLeggings() {
        return leggings;
    }

    public ItemStack getBoots() {
        return boots;
    }
}
