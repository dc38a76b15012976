// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment DENSITY = new Enchantment("density");
    public static final Enchantment RIPTIDE = new Enchantment("riptide");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");

    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "minecraft:" + key;
    }
}
