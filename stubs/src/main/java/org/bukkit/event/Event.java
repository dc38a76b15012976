// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.event;

/**
 * Every event here keeps a cancelled flag. Only those that implement Cancellable are skipped by
 * handlers that ignore cancelled events.
 */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
