// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event.enchantment;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EnchantItemEvent extends Event implements Cancellable {
    private final Player enchanter;
    private final ItemStack item;

    public EnchantItemEvent(Player enchanter, ItemStack item) {
        this.enchanter = enchanter;
        this.item = item;
    }

    /**
     * Typed HumanEntity in this stub, whereas Bukkit's returns a Player.
     */
    public HumanEntity getEnchanter() {
        return enchanter;
    }

    public ItemStack getItem() {
        return item;
    }
}
