// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.command;

/**
 * A command that plugin.yml declares.
 */
public final class Command {
    private final String usage;

    public Command(String usage) {
        this.usage = usage == null ? "/<command>" : usage;
    }

    public String getUsage() {
        return usage;
    }
}
