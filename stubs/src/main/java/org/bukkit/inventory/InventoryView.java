// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/**
 * What a player has open: the top inventory over the player's own.
 */
public class InventoryView {
    private final Inventory topInventory;
    private final Player player;

    public InventoryView(Inventory topInventory, Player player) {
        this.topInventory = topInventory;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public Player getPlayer() {
        return player;
    }
}
