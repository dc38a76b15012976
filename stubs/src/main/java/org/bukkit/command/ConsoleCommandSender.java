// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Has every permission and keeps what it was sent, readable afterwards.
 */
public final class ConsoleCommandSender implements CommandSender {
    private final List<String> receivedMessages = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        receivedMessages.add(message);
    }

    @Override
    public void sendMessage(Component message) {
        receivedMessages.add(Player.plainText(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    public List<String> getReceivedMessages() {
        return receivedMessages;
    }
}
