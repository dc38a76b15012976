// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.yaml.snakeyaml.Yaml;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The host part: holds worlds and players, loads one plug-in from the plugin.yml on the class
 * path as Paper does, and advances ticks on request.
 */
public class Server {
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<UUID, String> seenNames = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private JavaPlugin plugin;
    private Map<String, Map<String, String>> commands = Map.of();

    public Server() {
        Bukkit.setServer(this);
    }

    public World createWorld(String name) {
        World world = new World(name);
        worlds.add(world);
        return world;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) return world;
        }
        return null;
    }

    public List<Player> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers.values());
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return () -> seenNames.get(id);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public int broadcast(Component message) {
        for (Player player : onlinePlayers.values()) player.sendMessage(message);
        console.sendMessage(message);
        return onlinePlayers.size();
    }

    /**
     * Creates the plugin.yml main class, gives it its data folder and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File dataFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the class path");
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        commands = (Map<String, Map<String, String>>) description.getOrDefault("commands", Map.of());
        plugin.init(this, dataFolder, (String) description.get("name"));
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugin.onDisable();
    }

    /**
     * The player enters the first world, if there is one.
     */
    public void join(Player player) {
        if (!worlds.isEmpty()) worlds.get(0).enter(player);
        onlinePlayers.put(player.getUniqueId(), player);
        seenNames.put(player.getUniqueId(), player.getName());
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /**
     * The player is still online while PlayerQuitEvent runs, as on Paper.
     */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player.getUniqueId());
        for (World world : worlds) world.leave(player);
    }

    /**
     * A command line as typed, with or without its slash. A player's goes through
     * PlayerCommandPreprocessEvent first. Returns false when that event was cancelled. Commands
     * that the plug-in does not own are let through and not run: this host has no vanilla
     * commands.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine : "/" + commandLine;
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
            pluginManager.callEvent(event);
            if (event.isCancelled()) return false;
            line = event.getMessage();
        }
        String[] words = line.substring(1).trim().split("\\s+");
        Map<String, String> command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) return true;
        String permission = command.get("permission");
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        Command target = new Command(command.get("usage"));
        if (!plugin.onCommand(sender, target, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(target.getUsage().replace("<command>", words[0]));
        }
        return true;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }
}
