/*
 * Shared setup and helpers for the plug-in tests. start builds a new Server and World, loads
 * CombatPlugin from a per-test temporary data folder and applies config overrides. The other
 * helpers join players, fire events and build items, views and plain book text. join, call and the
 * helpers that use them need start first, since server, world and plugin stay null until then.
 */
package com.example.combatplugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in in the stand-in host as Paper would, and drives it through the host.
 */
abstract class PluginTestSupport {
    /**
     * JUnit gives each test a new empty folder; calling start twice in one test reuses it, which
     * is how restarts keep their files.
     */
    @TempDir
    File dataFolder;
    Server server;
    World world;
    CombatPlugin plugin;

    /**
     * Settings are path and value pairs, set on the loaded config before the first tick.
     */
    void start(Object... settings) throws Exception {
        server = new Server();
        world = server.createWorld("world");
        plugin = (CombatPlugin) server.loadPlugin(dataFolder);
        // Arguments are read two at a time as path then value, so a list with an odd length fails
        // on its last path.
        for (int i = 0; i < settings.length; i += 2) plugin.getConfig().set((String) settings[i], settings[i + 1]);
    }

    Player join(String name) {
        Player player = new Player(name);
        server.join(player);
        return player;
    }

    <E extends Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    boolean craftCancelled(Player player, ItemStack result) {
        return call(new CraftItemEvent(view(new CraftingInventory(), player), result)).isCancelled();
    }

    /**
     * A click into the air fires already cancelled, so a refused use shows in the item's result.
     */
    boolean useDenied(Player player, Action action, ItemStack item) {
        // The interact event is returned by call, so its useItemInHand result can be compared
        // directly with DENY.
        return call(new PlayerInteractEvent(player, action, item)).useItemInHand() == Event.Result.DENY;
    }

    static ItemStack item(Material type) {
        return new ItemStack(type);
    }

    static ItemStack enchanted(Material type) {
        ItemStack stack = new ItemStack(type);
        // addUnsafeEnchantment skips the level and item checks, so one Sharpness level can go on
        // any item.
        stack.addUnsafeEnchantment(Enchantment.SHARPNESS, 1);
        return stack;
    }

    static InventoryView view(Inventory top, Player player) {
        return new InventoryView(top, player);
    }

    static List<String> pages(Book book) {
        List<String> pages = new ArrayList<>();
        // Each page is turned into plain text so tests can compare strings.
        for (Component page : book.pages()) pages.add(Player.plainText(page));
        return pages;
    }

    long count(List<String> messages, String text) {
        // Counts only the messages that match the text exactly.
        return messages.stream().filter(text::equals).count();
    }
}
