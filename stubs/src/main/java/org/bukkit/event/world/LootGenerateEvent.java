// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class LootGenerateEvent extends Event implements Cancellable {
    private final List<ItemStack> loot;

    public LootGenerateEvent(List<ItemStack> loot) {
        this.loot = loot;
    }

    /**
     * The loot itself: what a listener removes is not generated.
     */
    public List<ItemStack> getLoot() {
        return loot;
    }
}
