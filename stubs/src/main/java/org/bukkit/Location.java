// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit;

/**
 * The plug-in only passes locations through, so this one carries no coordinates.
 */
public final class Location {
}
