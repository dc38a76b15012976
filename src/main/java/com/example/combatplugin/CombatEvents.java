/*
 * Enforces combat rules as a Bukkit listener: a hit on a player by another player, directly or by
 * projectile, tags both through the plugin, and while tagged the configured pearls, fireworks,
 * wind charges, riptide tridents, elytra gliding and non-whitelisted commands are blocked. Uses
 * that pass may get per-item cooldowns read from config, with vanilla minimums for pearls and wind
 * charges. Mace and spear rules are checked on every interaction, whether or not the player is
 * tagged. Combat tags, bypass checks, config and messages all live in the plugin, and quit, death
 * and join are passed to the plugin or the NPC manager.
 */
package com.example.combatplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.inventory.ItemStack;

public final class CombatEvents implements Listener {
    private static final int VANILLA_ENDER_PEARL_COOLDOWN_TICKS = 20; // 1.00s vanilla cooldown
    private static final int VANILLA_WIND_CHARGE_COOLDOWN_TICKS = 10; // 0.50s

    /**
     * Every handler reads its settings from this plugin's config at the moment the event fires.
     */
    private final CombatPlugin plugin;
    private final NPCManager npcManager;

    public CombatEvents(CombatPlugin plugin, NPCManager npcManager) {
        this.plugin = plugin;
        this.npcManager = npcManager;
    }

    /**
     * At HIGHEST priority with ignoreCancelled, a hit that a lower-priority listener cancelled
     * never tags anyone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPvP(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;

        Player attacker = getAttacker(event.getDamager());
        // Damage from any non-player source, including mobs, is cancelled only when the option is
        // on (default false).
        if (attacker == null) {
            if (plugin.getConfig().getBoolean("combat.only-player-vs-player-damage", false)) {
                event.setCancelled(true);
            }
            return;
        }
        // A player hurting themselves, such as with their own arrow, is not tagged.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) return;

        // A creative attacker is switched to survival before tagging, so they are not in creative
        // while tagged.
        if (attacker.getGameMode() == GameMode.CREATIVE) {
            attacker.setGameMode(GameMode.SURVIVAL);
        }

        plugin.tagCombat(attacker, victim);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.handleQuitInCombat(event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        plugin.handleDeath(event.getEntity());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        npcManager.enforcePlayerInventoryRules(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onRiptide(PlayerRiptideEvent event) {
        // A blocked riptide also puts the held item on a VANILLA_ENDER_PEARL_COOLDOWN_TICKS
        // cooldown, so it stays unusable for that period.
        if (shouldBlockInCombat(event.getPlayer(), "restrictions.block.riptide-tridents")) {
            event.setCancelled(true);
            event.getPlayer().setCooldown(event.getItem().getType(), VANILLA_ENDER_PEARL_COOLDOWN_TICKS);
            return;
        }
        applyConfiguredCooldown(event.getPlayer(), "riptide-tridents", event.getItem().getType(), 0);
    }

    @EventHandler(ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only the start of a glide is checked, so landing or stopping is never cancelled.
        if (!event.isGliding()) return;

        if (shouldBlockInCombat(player, "restrictions.block.elytra")) {
            event.setCancelled(true);
            return;
        }
        applyConfiguredCooldown(player, "elytra", Material.ELYTRA, 0);
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof Projectile projectile)) return;
        if (!(projectile.getShooter() instanceof Player player)) return;

        // The projectile type is compared by enum name, and types other than these three pass
        // through untouched.
        String type = projectile.getType().name();
        if ("ENDER_PEARL".equals(type) && shouldBlockInCombat(player, "restrictions.block.enderpearls")) {
            event.setCancelled(true);
            return;
        }
        if ("FIREWORK_ROCKET".equals(type) && shouldBlockInCombat(player, "restrictions.block.fireworks")) {
            event.setCancelled(true);
            return;
        }
        if ("WIND_CHARGE".equals(type) && shouldBlockInCombat(player, "restrictions.block.windcharges")) {
            event.setCancelled(true);
            return;
        }

        // Pearls and wind charges pass a vanilla minimum, so config can only lengthen their
        // cooldown: windcharges-seconds 0.2 gives 4 ticks, raised to 10.
        if ("ENDER_PEARL".equals(type)) {
            applyConfiguredCooldown(player, "enderpearls", Material.ENDER_PEARL, VANILLA_ENDER_PEARL_COOLDOWN_TICKS);
        } else if ("FIREWORK_ROCKET".equals(type)) {
            applyConfiguredCooldown(player, "fireworks", Material.FIREWORK_ROCKET, 0);
        } else if ("WIND_CHARGE".equals(type)) {
            applyConfiguredCooldown(player, "windcharges", Material.WIND_CHARGE, VANILLA_WIND_CHARGE_COOLDOWN_TICKS);
        }
    }

    /**
     * Cancelled events are not skipped here: a click into the air fires already cancelled.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        // Clicks with an empty hand carry no item rule.
        if (item == null || item.getType() == Material.AIR) return;

        String materialName = item.getType().name();
        // These repeat the launch checks at the click itself, so a blocked item is stopped here as
        // well as at launch.
        if ("ENDER_PEARL".equals(materialName) && shouldBlockInCombat(player, "restrictions.block.enderpearls")) {
            event.setCancelled(true);
            return;
        }
        if ("FIREWORK_ROCKET".equals(materialName) && shouldBlockInCombat(player, "restrictions.block.fireworks")) {
            event.setCancelled(true);
            return;
        }
        if ("WIND_CHARGE".equals(materialName) && shouldBlockInCombat(player, "restrictions.block.windcharges")) {
            event.setCancelled(true);
            return;
        }
        // The riptide check runs only when the block option is on and the player is tagged, and
        // then only tridents with Riptide are stopped.
        if ("TRIDENT".equals(materialName)
                && shouldBlockInCombat(player, "restrictions.block.riptide-tridents")
                && item.containsEnchantment(Enchantment.RIPTIDE)) {
            event.setCancelled(true);
            // Denying both block use and item use stops a right-click on a block from using the
            // trident through the block interaction.
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            player.setCooldown(item.getType(), VANILLA_ENDER_PEARL_COOLDOWN_TICKS);
            return;
        }

        if (npcManager.isMace(item)) {
            // Any enchantment at all counts as enchanted.
            boolean isEnchanted = item.getEnchantments() != null && !item.getEnchantments().isEmpty();
            // Unlike shouldBlockInCombat, these mace blocks default to false and apply regardless
            // of combat tag or bypass.
            if (!isEnchanted && plugin.getConfig().getBoolean("restrictions.block.mace-normal", false)) {
                event.setCancelled(true);
                return;
            }
            if (isEnchanted && plugin.getConfig().getBoolean("restrictions.block.mace-enchanted", false)) {
                event.setCancelled(true);
                return;
            }
        }

        if (npcManager.isSpear(item)) {
            // Once the plugin reports a first netherite spear crafted, every other spear is
            // refused, in or out of combat, unless the option is turned off.
            if (plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true)
                    && plugin.isFirstNetheriteSpearCrafted()
                    && !npcManager.isNetheriteSpear(item)) {
                event.setCancelled(true);
                event.setUseInteractedBlock(Event.Result.DENY);
                event.setUseItemInHand(Event.Result.DENY);
                player.sendActionBar(Component.text(plugin.tr("restriction.only-netherite-spear"), NamedTextColor.RED));
                return;
            }

            // The NPC manager decides when this second spear rule is active and which spears it
            // allows.
            if (npcManager.isOnlyNetheriteRestrictionActiveNow() && !npcManager.isAllowedSpear(item)) {
                event.setCancelled(true);
                event.setUseInteractedBlock(Event.Result.DENY);
                event.setUseItemInHand(Event.Result.DENY);
                player.sendActionBar(Component.text(plugin.tr("restriction.spear-not-allowed"), NamedTextColor.RED));
                return;
            }
        }

        // Only right-clicks start mace and spear cooldowns, and left-clicks stop here after
        // passing the checks above.
        Action action = event.getAction();
        boolean rightClick = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        if (!rightClick) return;

        if (npcManager.isMace(item)) {
            boolean enchanted = item.getEnchantments() != null && !item.getEnchantments().isEmpty();
            // The enchantment state picks the config key, so a mace-enchanted-seconds entry sets
            // the cooldown for enchanted maces.
            String key = enchanted ? "mace-enchanted" : "mace-normal";
            applyConfiguredCooldown(player, key, item.getType(), 0);
            return;
        }

        if (npcManager.isSpear(item)) {
            applyConfiguredCooldown(player, "spears", item.getType(), 0);
        }
    }

    /**
     * Returns the player behind a hit, either the damager or the shooter of a projectile, and null
     * for anything else.
     */
    private Player getAttacker(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player p) return p;
        return null;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Untagged players are never limited.
        if (!plugin.isInCombat(player.getUniqueId())) return;

        String message = event.getMessage().trim().toLowerCase();
        if (message.isBlank() || !message.startsWith("/")) return;

        // The whitelist is on by default, and turning it off lets every command through during
        // combat.
        if (!plugin.getConfig().getBoolean("combat.command-whitelist.enabled", true)) return;

        String cmd = message.substring(1).split("\\s+")[0];
        if (isCombatCommandAllowed(cmd)) return;

        event.setCancelled(true);
        player.sendMessage(Component.text(plugin.tr("combat.command-blocked"), NamedTextColor.RED));
    }

    /**
     * Returns true only if the player is tagged, the given option is on (a missing option counts
     * as on), and the plugin does not grant bypass.
     */
    private boolean shouldBlockInCombat(Player player, String configPath) {
        if (player == null) return false;
        if (!plugin.isInCombat(player.getUniqueId())) return false;
        if (!plugin.getConfig().getBoolean(configPath, true)) return false;
        return !plugin.canBypass(player);
    }

    private boolean isCombatCommandAllowed(String inputCmd) {
        if (inputCmd == null || inputCmd.isBlank()) return false;

        String raw = inputCmd.toLowerCase(Locale.ROOT).trim();
        // The allowed set is rebuilt from config on each call.
        Set<String> allowed = new HashSet<>();

        List<String> configAllowed = plugin.getConfig().getStringList("combat.command-whitelist.allowed");
        for (String entry : configAllowed) {
            if (entry == null || entry.isBlank()) continue;
            String e = entry.trim().toLowerCase(Locale.ROOT);
            if (e.startsWith("/")) e = e.substring(1);
            allowed.add(e);
            // Both the entry and its alias form are added, so listing "tell" also lets "w", "pm"
            // and the others through, since they all normalize to "msg".
            allowed.add(normalizeCommandAlias(e));
        }

        // Fall back to default commands when none are configured.
        if (allowed.isEmpty()) {
            // With the fallback, "msg" also covers its aliases because the input is normalized
            // before matching.
            allowed.add("msg");
            allowed.add("say");
        }

        String normalizedRaw = normalizeCommandAlias(raw);
        // Both the typed form and its normalized form are tried, so "minecraft:say" matches "say".
        return allowed.contains(raw) || allowed.contains(normalizedRaw);
    }

    /**
     * Skips bypassing players and, by default, untagged players; the ticks come from
     * cooldowns.items.<key>-seconds and are raised to minimumTicks when that is above zero.
     */
    private void applyConfiguredCooldown(Player player, String key, Material material, int minimumTicks) {
        if (player == null || material == null) return;
        if (plugin.canBypass(player)) return;
        if (!plugin.getConfig().getBoolean("cooldowns.enabled", true)) return;
        if (plugin.getConfig().getBoolean("cooldowns.only-in-combat", true) && !plugin.isInCombat(player.getUniqueId())) return;

        double seconds = plugin.getConfig().getDouble("cooldowns.items." + key + "-seconds", 0.0);
        // A missing, zero or negative seconds value means no cooldown.
        if (seconds <= 0.0) return;

        // Seconds become ticks at 20 per second, rounded up: 1.23 s gives 24.6, so 25 ticks.
        int ticks = (int) Math.ceil(seconds * 20.0);
        ticks = Math.max(1, ticks);
        if (minimumTicks > 0) {
            ticks = Math.max(ticks, minimumTicks);
        }

        player.setCooldown(material, ticks);
    }

    /**
     * Removes a leading slash and the "minecraft:" namespace and maps the private-message aliases
     * to "msg": "minecraft:tell" becomes "msg", while other namespaces stay as they are.
     */
    private String normalizeCommandAlias(String command) {
        String cmd = command;
        if (cmd.startsWith("/")) {
            cmd = cmd.substring(1);
        }
        if (cmd.startsWith("minecraft:")) {
            cmd = cmd.substring("minecraft:".length());
        }

        cmd = cmd.toLowerCase(Locale.ROOT);
        return switch (cmd) {
            case "w", "tell", "whisper", "pm", "message" -> "msg";
            default -> cmd;
        };
    }
}
