// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event.block;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockExplodeEvent extends Event implements Cancellable {
}
