// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit;

public interface OfflinePlayer {
    /**
     * Null when the server has never seen the player.
     */
    String getName();
}
