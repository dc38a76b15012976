// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.block;

import org.bukkit.Material;

public class ShulkerBox extends Container {
    public ShulkerBox(Material type) {
        super(type);
    }
}
