// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event.enchantment;

import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PrepareItemEnchantEvent extends Event implements Cancellable {
    private final Player enchanter;
    private final ItemStack item;
    private final EnchantmentOffer[] offers;

    public PrepareItemEnchantEvent(Player enchanter, ItemStack item, EnchantmentOffer[] offers) {
        this.enchanter = enchanter;
        this.item = item;
        this.offers = offers;
    }

    public HumanEntity getEnchanter() {
        return enchanter;
    }

    public ItemStack getItem() {
        return item;
    }

    /**
     * The table's offers themselves: a slot set to null shows no choice there.
     */
    public EnchantmentOffer[] getOffers() {
        return offers;
    }
}
