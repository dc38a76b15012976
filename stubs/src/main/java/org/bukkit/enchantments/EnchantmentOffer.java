// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.enchantments;

/**
 * One of the three choices an enchanting table shows.
 */
public final class EnchantmentOffer {
    private final Enchantment enchantment;
    private final int level;
    private final int cost;

    public EnchantmentOffer(Enchantment enchantment, int level, int cost) {
        this.enchantment = enchantment;
        this.level = level;
        this.cost = cost;
    }
}
