// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps what it was sent (chat, action bar, books, sounds), readable afterwards, since no client
 * is attached.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(InventoryType.ENDER_CHEST, this, 27);
    private final Map<Material, Integer> cooldowns = new EnumMap<>(Material.class);
    private final Set<String> permissions = new HashSet<>();
    private final List<String> receivedMessages = new ArrayList<>();
    private final List<String> receivedActionBars = new ArrayList<>();
    private final List<Book> openedBooks = new ArrayList<>();
    private final List<Sound> playedSounds = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20.0;

    /**
     * The id is the offline-mode one for the name, so the same name joins as the same player.
     */
    public Player(String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public double getHealth() {
        return health;
    }

    /**
     * No range check here, unlike Bukkit, which throws for health below zero or above the maximum.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    public Location getLocation() {
        return new Location();
    }

    /**
     * Unlike Paper, where a cooldown runs down each tick until it ends, this stub keeps the stored
     * tick count unchanged.
     */
    public int getCooldown(Material material) {
        return cooldowns.getOrDefault(material, 0);
    }

    public void setCooldown(Material material, int ticks) {
        cooldowns.put(material, ticks);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only names given to addPermission count here; Bukkit also counts operator status and
        // permission defaults.
        return permissions.contains(permission);
    }

    /**
     * Host part: what a permissions plug-in would grant.
     */
    public void addPermission(String permission) {
        permissions.add(permission);
    }

    /**
     * Sends nothing: no client is attached.
     */
    public void updateInventory() {
    }

    @Override
    public void sendMessage(String message) {
        receivedMessages.add(message);
    }

    @Override
    public void sendMessage(Component message) {
        receivedMessages.add(plainText(message));
    }

    @Override
    public void sendActionBar(Component message) {
        receivedActionBars.add(plainText(message));
    }

    @Override
    public void openBook(Book book) {
        openedBooks.add(book);
    }

    /**
     * Only the sound is recorded; location, volume and pitch are ignored.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playedSounds.add(sound);
    }

    public List<String> getReceivedMessages() {
        return receivedMessages;
    }

    public List<String> getReceivedActionBars() {
        return receivedActionBars;
    }

    public List<Book> getOpenedBooks() {
        return openedBooks;
    }

    public List<Sound> getPlayedSounds() {
        return playedSounds;
    }

    public static String plainText(Component component) {
        return component instanceof TextComponent text ? text.content() : component.toString();
    }
}
