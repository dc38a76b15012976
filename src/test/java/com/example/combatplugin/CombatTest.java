/*
 * Fires Bukkit events through the server's plugin manager to check the combat rules: tagging by
 * melee and by projectile, tag expiry, quitting and dying, the command whitelist while tagged,
 * blocked movement items, the bypass permission and item cooldowns. Each test calls start with
 * config overrides, joins players, lands a hit to tag them, and then reads the result from event
 * cancellation, the item-use result, plugin.isInCombat, item cooldowns or received messages. Some
 * tests change config values halfway through, which shows that the listeners read the config on
 * every event.
 */
package com.example.combatplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CombatTest extends PluginTestSupport {

    /**
     * Returns the fired event so callers can check whether it was cancelled.
     */
    private EntityDamageByEntityEvent hit(Entity damager, Player victim) {
        return call(new EntityDamageByEntityEvent(damager, victim));
    }

    /**
     * The shooter is attached to the projectile, so the launch can be traced back to a player.
     */
    private boolean launchCancelled(Player shooter, EntityType type) {
        return call(new ProjectileLaunchEvent(new Projectile(type, shooter))).isCancelled();
    }

    @Test
    void pvpTagsBothPlayersDirectlyOrByProjectile() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carol = join("Carol");
        // The attacker starts in creative so the later check can show that a hit puts them into
        // survival.
        alice.setGameMode(GameMode.CREATIVE);

        hit(alice, bob);
        assertTrue(plugin.isInCombat(alice.getUniqueId()));
        assertTrue(plugin.isInCombat(bob.getUniqueId()));
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());

        // An arrow whose shooter is also its victim must not tag anyone.
        hit(new Projectile(EntityType.ARROW, carol), carol);
        assertFalse(plugin.isInCombat(carol.getUniqueId()), "a self-hit never tags");
        // A player hit by another player's arrow tags the shooter, even though the direct damager
        // is the arrow.
        hit(new Projectile(EntityType.ARROW, carol), bob);
        assertTrue(plugin.isInCombat(carol.getUniqueId()));
        // Mob damage is not cancelled while combat.only-player-vs-player-damage keeps its default.
        assertFalse(hit(new Entity(EntityType.ZOMBIE), carol).isCancelled(), "off by default");
    }

    @Test
    void damageThatNoPlayerCausedIsCancelledWhenConfigured() throws Exception {
        start("combat.only-player-vs-player-damage", true);
        Player alice = join("Alice");

        // With the option on, both a direct mob hit and an arrow shot by a mob are cancelled and
        // leave no tag.
        assertTrue(hit(new Entity(EntityType.ZOMBIE), alice).isCancelled());
        assertTrue(hit(new Projectile(EntityType.ARROW, new Entity(EntityType.ZOMBIE)), alice).isCancelled());
        assertFalse(plugin.isInCombat(alice.getUniqueId()));
    }

    @Test
    void tagExpires() throws Exception {
        // A 1-second tag ends 1000 ms after the hit, and sleeping 1100 ms moves the clock past
        // that with 100 ms to spare.
        start("combat.tag-seconds", 1);
        Player alice = join("Alice");
        hit(join("Bob"), alice);
        assertTrue(plugin.isInCombat(alice.getUniqueId()));
        Thread.sleep(1100);
        assertFalse(plugin.isInCombat(alice.getUniqueId()));
    }

    @Test
    void quittingWhileTaggedKillsAndDeathClearsTheTag() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carol = join("Carol");
        hit(alice, bob);

        // Bob is tagged, so quitting sets his health to 0 and clears his tag.
        server.quit(bob);
        assertEquals(0.0, bob.getHealth());
        assertFalse(plugin.isInCombat(bob.getUniqueId()));
        server.quit(carol);
        // Carol was never hit, so she keeps her full health of 20.
        assertEquals(20.0, carol.getHealth(), "untagged players quit freely");

        // A death event removes the tag even though Alice's tag is still live.
        call(new PlayerDeathEvent(alice));
        assertFalse(plugin.isInCombat(alice.getUniqueId()));
    }

    @Test
    void onlyWhitelistedCommandsRunWhileTagged() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        // /spawn works before the hit, so the later refusal comes from the tag alone.
        assertTrue(server.dispatchCommand(bob, "/spawn"), "untagged");
        hit(alice, bob);

        assertFalse(server.dispatchCommand(bob, "/spawn"));
        // The refusal message is sent exactly once, and it is the only message Bob has received.
        assertEquals(List.of("You can't use that command while in combat."), bob.getReceivedMessages());
        assertTrue(server.dispatchCommand(bob, "/msg Alice hi"));
        // Disabling the whitelist at runtime lets the same command through at once.
        plugin.getConfig().set("combat.command-whitelist.enabled", false);
        assertTrue(server.dispatchCommand(bob, "/spawn"));
    }

    @Test
    void whitelistNormalizesAliasesAndPrefixAndFallsBackToMsgAndSay() throws Exception {
        start();
        Player alice = join("Alice");
        hit(join("Bob"), alice);

        // With the default list, the namespace prefix and the case are stripped, and tell and w
        // pass as aliases of msg; say also passes, while kill is still refused.
        assertTrue(server.dispatchCommand(alice, "/MINECRAFT:tell Bob hi"));
        assertTrue(server.dispatchCommand(alice, "/w Bob hi"));
        assertTrue(server.dispatchCommand(alice, "/say hi"));
        assertFalse(server.dispatchCommand(alice, "/minecraft:kill"));

        // Config entries are normalized the same way: "/Tell" admits /whisper and "home" admits
        // /minecraft:home.
        plugin.getConfig().set("combat.command-whitelist.allowed", List.of("/Tell", "home"));
        assertTrue(server.dispatchCommand(alice, "/whisper Bob hi"));
        assertTrue(server.dispatchCommand(alice, "/minecraft:home"));
        assertFalse(server.dispatchCommand(alice, "/say hi"), "the fallback is only for an empty list");
    }

    @Test
    void movementItemsAreBlockedInCombat() throws Exception {
        start();
        Player alice = join("Alice");
        // An untagged player can still throw a pearl.
        assertFalse(launchCancelled(alice, EntityType.ENDER_PEARL), "untagged");
        hit(join("Bob"), alice);

        assertTrue(launchCancelled(alice, EntityType.ENDER_PEARL));
        assertTrue(launchCancelled(alice, EntityType.FIREWORK_ROCKET));
        assertTrue(launchCancelled(alice, EntityType.WIND_CHARGE));
        // While tagged, using the item in hand is denied as well as the launch, for clicks in the
        // air and on blocks.
        assertTrue(useDenied(alice, Action.RIGHT_CLICK_AIR, item(Material.ENDER_PEARL)));
        assertTrue(useDenied(alice, Action.RIGHT_CLICK_AIR, item(Material.FIREWORK_ROCKET)));
        assertTrue(useDenied(alice, Action.RIGHT_CLICK_BLOCK, item(Material.WIND_CHARGE)));

        ItemStack riptide = item(Material.TRIDENT);
        riptide.addUnsafeEnchantment(Enchantment.RIPTIDE, 3);
        // A riptide trident is denied and gets a 20-tick cooldown, while a trident without riptide
        // is left alone.
        assertTrue(useDenied(alice, Action.RIGHT_CLICK_AIR, riptide));
        assertEquals(20, alice.getCooldown(Material.TRIDENT));
        assertFalse(useDenied(alice, Action.RIGHT_CLICK_AIR, item(Material.TRIDENT)), "no riptide");
        // The riptide event itself is also cancelled, in case the launch gets past the interact
        // check.
        assertTrue(call(new PlayerRiptideEvent(alice, riptide)).isCancelled());

        // Starting to glide is cancelled.
        assertTrue(call(new EntityToggleGlideEvent(alice, true)).isCancelled());
        assertFalse(call(new EntityToggleGlideEvent(alice, false)).isCancelled(), "landing is never stopped");

        // Turning off just the fireworks block lets rockets launch again while pearls stay
        // blocked.
        plugin.getConfig().set("restrictions.block.fireworks", false);
        assertFalse(launchCancelled(alice, EntityType.FIREWORK_ROCKET));
    }

    @Test
    void bypassPassesEveryInCombatBlockAndCooldown() throws Exception {
        // An elytra cooldown is configured, so the zero at the end shows that bypass skips
        // cooldowns and not that none was set.
        start("cooldowns.items.elytra-seconds", 2.0);
        Player admin = join("Admin");
        // The permission is granted before the hit, and the player is still tagged.
        admin.addPermission("combatplugin.bypass");
        hit(join("Bob"), admin);
        ItemStack riptide = item(Material.TRIDENT);
        riptide.addUnsafeEnchantment(Enchantment.RIPTIDE, 3);

        assertFalse(launchCancelled(admin, EntityType.ENDER_PEARL));
        assertFalse(launchCancelled(admin, EntityType.FIREWORK_ROCKET));
        assertFalse(launchCancelled(admin, EntityType.WIND_CHARGE));
        assertFalse(useDenied(admin, Action.RIGHT_CLICK_AIR, item(Material.WIND_CHARGE)));
        assertFalse(useDenied(admin, Action.RIGHT_CLICK_AIR, riptide));
        assertFalse(call(new PlayerRiptideEvent(admin, riptide)).isCancelled());
        assertFalse(call(new EntityToggleGlideEvent(admin, true)).isCancelled());
        assertEquals(0, admin.getCooldown(Material.ELYTRA));
    }

    @Test
    void configuredCooldownsRoundUpToTicksAndKeepVanillaMinimums() throws Exception {
        // The blocks are off so the launches succeed and only the cooldowns act; each value in
        // seconds becomes ticks.
        start("restrictions.block.enderpearls", false,
                "restrictions.block.windcharges", false,
                "restrictions.block.fireworks", false,
                "cooldowns.items.enderpearls-seconds", 0.5,
                "cooldowns.items.windcharges-seconds", 0.01,
                "cooldowns.items.fireworks-seconds", 1.21,
                "cooldowns.items.mace-normal-seconds", 3);
        Player alice = join("Alice");
        // Out of combat no cooldown is applied by default.
        launchCancelled(alice, EntityType.FIREWORK_ROCKET);
        assertEquals(0, alice.getCooldown(Material.FIREWORK_ROCKET), "only in combat by default");
        hit(join("Bob"), alice);

        launchCancelled(alice, EntityType.ENDER_PEARL);
        launchCancelled(alice, EntityType.WIND_CHARGE);
        launchCancelled(alice, EntityType.FIREWORK_ROCKET);
        // Seconds times 20, rounded up, but never below the item's vanilla minimum. 0.5 s gives 10
        // ticks, raised to the pearl's 20. 0.01 s gives 0.2, rounded up to 1, then raised to 10
        // for wind charges. 1.21 s gives 24.2, rounded up to 25.
        assertEquals(20, alice.getCooldown(Material.ENDER_PEARL));
        assertEquals(10, alice.getCooldown(Material.WIND_CHARGE));
        assertEquals(25, alice.getCooldown(Material.FIREWORK_ROCKET));

        // Only a right click sets the mace cooldown: 3 s becomes 60 ticks.
        useDenied(alice, Action.LEFT_CLICK_AIR, item(Material.MACE));
        assertEquals(0, alice.getCooldown(Material.MACE), "right click only");
        useDenied(alice, Action.RIGHT_CLICK_AIR, item(Material.MACE));
        assertEquals(60, alice.getCooldown(Material.MACE));
    }
}
