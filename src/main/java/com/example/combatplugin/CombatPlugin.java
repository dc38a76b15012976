/*
 * Keeps per-player combat tag end times and the first-netherite-spear flag, hooks the combat and
 * NPC listeners into the server, and answers the combatplugin subcommands. onEnable must run
 * before anything else: it reads the flag from data.yml, builds NPCManager and loads its offline
 * ender cache, registers both listeners and starts a task that runs every tick. onDisable does the
 * reverse for the cache. tagCombat writes tags, isInCombat reads them, and handleQuitInCombat and
 * handleDeath remove them, all through one map keyed by player id. The command methods only format
 * what NPCManager builds.
 */
package com.example.combatplugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the combat tags and the first netherite spear lock, and joins CombatEvents and NPCManager
 * to the server.
 */
public final class CombatPlugin extends JavaPlugin {
    /**
     * The number of lines on each book page when a result goes to a player: 30 lines give pages of
     * 14, 14 and 2.
     */
    private static final int BOOK_LINES_PER_PAGE = 14;

    /**
     * Stores each player's tag end time in epoch milliseconds. Lapsed entries stay in the map and
     * are removed only on a tagged quit or on death, so presence alone does not mean a live tag.
     */
    private final Map<UUID, Long> combatEndsAtMillis = new HashMap<>();
    private File dataFile;
    /**
     * Read from data.yml once in onEnable, defaulting to false when the key is absent, and written
     * back by the setter.
     */
    private boolean firstNetheriteSpearCrafted;
    private NPCManager npcManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        dataFile = new File(getDataFolder(), "data.yml");
        firstNetheriteSpearCrafted = YamlConfiguration.loadConfiguration(dataFile).getBoolean("first-netherite-spear-crafted", false);
        npcManager = new NPCManager(this);
        // The cache is loaded before the listeners are registered, so the first events they handle
        // already have offline counts.
        npcManager.loadOfflineEnderCache();
        getServer().getPluginManager().registerEvents(new CombatEvents(this, npcManager), this);
        getServer().getPluginManager().registerEvents(npcManager, this);
        // NPCManager counts its scan and snapshot intervals in calls, so both run once per tick.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Both calls run once each tick, starting after a one-tick delay.
            npcManager.tickGlobalScan();
            npcManager.tickNpcRemoval();
        }, 1L, 1L);
    }

    @Override
    public void onDisable() {
        // The snapshot has to come before the save, or what it adds to the cache would not reach
        // the file.
        npcManager.snapshotAllOnlineEnderChestsToCache();
        npcManager.saveOfflineEnderCache();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit send the command's usage text; an unknown subcommand also
        // ends up here.
        if (args.length == 0) return false;
        List<String> lines;
        // The match ignores case, and Locale.ROOT keeps the lowering independent of the server
        // locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // debug sends chat lines straight away, even to a player, and never builds a book.
            case "debug" -> {
                for (String line : npcManager.buildGlobalLimitsDebugLines()) sender.sendMessage(line);
                return true;
            }
            case "unique" -> {
                // The state is refreshed before the listing is built; tests see loaded containers
                // counted in the scan book after this call.
                npcManager.refreshUniqueStateNow();
                lines = npcManager.buildUniqueOwnershipBookLines();
            }
            case "scan" -> lines = npcManager.buildContainerCountsBookLines();
            default -> {
                return false;
            }
        }
        // The console and other non-player senders get the lines as plain messages; only a player
        // gets a book.
        if (!(sender instanceof Player player)) {
            for (String line : lines) sender.sendMessage(line);
            return true;
        }
        List<Component> pages = new ArrayList<>();
        // Each page joins up to BOOK_LINES_PER_PAGE lines, and Math.min keeps the last subList in
        // range. An empty list yields a book with no pages.
        for (int start = 0; start < lines.size(); start += BOOK_LINES_PER_PAGE) {
            pages.add(Component.text(String.join("\n", lines.subList(start, Math.min(lines.size(), start + BOOK_LINES_PER_PAGE)))));
        }
        // The title is the subcommand as typed and the author is the alias used.
        player.openBook(Book.book(Component.text(args[0]), Component.text(label), pages));
        return true;
    }

    /**
     * A later hit renews the tag of both players.
     */
    public void tagCombat(Player attacker, Player victim) {
        // combat.tag-seconds (default 15) is converted to milliseconds, so with 15 both players'
        // tags end 15000 ms after this hit.
        long endsAt = System.currentTimeMillis() + getConfig().getLong("combat.tag-seconds", 15L) * 1000L;
        combatEndsAtMillis.put(attacker.getUniqueId(), endsAt);
        combatEndsAtMillis.put(victim.getUniqueId(), endsAt);
    }

    public boolean isInCombat(UUID playerId) {
        Long endsAt = combatEndsAtMillis.get(playerId);
        // A missing entry or an end time at or before now counts as out of combat, so lapsed
        // entries need no cleanup.
        return endsAt != null && endsAt > System.currentTimeMillis();
    }

    public void handleQuitInCombat(Player player) {
        // The player is killed only while the tag is live, and the entry is then dropped so a
        // rejoin starts untagged.
        if (!isInCombat(player.getUniqueId())) return;
        player.setHealth(0.0);
        combatEndsAtMillis.remove(player.getUniqueId());
    }

    public void handleDeath(Player player) {
        combatEndsAtMillis.remove(player.getUniqueId());
    }

    public boolean canBypass(Player player) {
        return player.hasPermission("combatplugin.bypass");
    }

    public String tr(String key) {
        return tr(key, Map.of());
    }

    /**
     * A key with no text under messages gives the key itself.
     */
    public String tr(String key, Map<String, String> placeholders) {
        // Each placeholder replaces every literal {name} in the text, in the map's iteration
        // order. For example, {player}=Bob turns "Hit by {player}" into "Hit by Bob".
        String text = getConfig().getString("messages." + key, key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return text;
    }

    public boolean isFirstNetheriteSpearCrafted() {
        return firstNetheriteSpearCrafted;
    }

    /**
     * Written at once, so a restart keeps the lock.
     */
    public void setFirstNetheriteSpearCrafted(boolean crafted) {
        firstNetheriteSpearCrafted = crafted;
        // A fresh configuration is saved, so data.yml ends up holding only this one key.
        YamlConfiguration data = new YamlConfiguration();
        data.set("first-netherite-spear-crafted", crafted);
        try {
            data.save(dataFile);
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory flag keeps the new value anyway.
            getLogger().log(Level.SEVERE, "Failed saving data.yml", e);
        }
    }
}
