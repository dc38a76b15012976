// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.block;

import org.bukkit.Material;

public class Chest extends Container {
    public Chest() {
        super(Material.CHEST);
    }

    public Block getBlock() {
        return new Block(getType());
    }
}
