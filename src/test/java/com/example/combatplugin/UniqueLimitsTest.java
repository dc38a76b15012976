/*
 * Checks the per-item rules on maces and spears: blocks on normal maces, server-wide caps enforced
 * at crafting, smithing, enchanting, anvils, pickup, dropping and inventory clicks, per-material
 * spear caps, the netherite-only rule after the first netherite spear, inventory trimming and loot
 * filtering. Each test sets the caps through start, places the existing items in players'
 * inventories or ender chests, and then fires the event for a new item. The outcome is read from
 * cancellation, a cleared result, a removed item entity, a reduced stack amount or an action-bar
 * message. Trimming happens a tick later, so those tests call server.tick before checking.
 */
package com.example.combatplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class UniqueLimitsTest extends PluginTestSupport {
    /**
     * The action-bar text shown when the netherite-only rule refuses a spear.
     */
    private static final String NETHERITE_ONLY = "Only the netherite spear can be used now.";

    private boolean pickupCancelled(Player player, ItemStack stack) {
        // The item is first added to the world as an entity, so pickup works on a real dropped
        // item.
        return call(new EntityPickupItemEvent(player, world.addEntity(new Item(stack)))).isCancelled();
    }

    /**
     * The dropped entity is returned so the caller can check whether the plug-in removed it.
     */
    private Item drop(Player player, ItemStack stack) {
        Item dropped = world.addEntity(new Item(stack));
        call(new PlayerDropItemEvent(player, dropped));
        return dropped;
    }

    /**
     * Damage, then removal, then one tick: the plug-in sees the item destroyed and gets a tick to
     * recount and announce.
     */
    private void destroy(Item dropped) {
        call(new EntityDamageEvent(dropped));
        dropped.remove();
        server.tick(1);
    }

    @Test
    void maceBlocksStopUseAndInCombatRemoveTheMace() throws Exception {
        start("restrictions.block.mace-normal", true);
        Player alice = join("Alice");
        // A left click with a plain mace is denied, while an enchanted mace is not affected by
        // this block.
        assertTrue(useDenied(alice, Action.LEFT_CLICK_AIR, item(Material.MACE)));
        assertFalse(useDenied(alice, Action.LEFT_CLICK_AIR, enchanted(Material.MACE)));
        ItemStack held = item(Material.MACE);
        alice.getInventory().addItem(held);
        call(new PlayerItemHeldEvent(alice));
        assertEquals(1, held.getAmount(), "kept out of combat");

        // Once Bob's hit tags Alice, switching items removes her mace, a dropped mace is removed,
        // and picking one up is cancelled.
        call(new EntityDamageByEntityEvent(join("Bob"), alice));
        call(new PlayerItemHeldEvent(alice));
        assertEquals(0, held.getAmount());
        assertTrue(drop(alice, item(Material.MACE)).isDead());
        assertTrue(pickupCancelled(alice, item(Material.MACE)));
        assertFalse(pickupCancelled(alice, enchanted(Material.MACE)));
    }

    @Test
    void maceCreationIsRefusedAtTheGlobalLimit() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        // One mace in Alice's ender chest reaches the default cap, so every way Bob could make
        // another is refused.
        alice.getEnderChest().addItem(item(Material.MACE));
        ItemStack table = item(Material.MACE);

        assertTrue(craftCancelled(bob, item(Material.MACE)));
        assertEquals(List.of("The server already has as many maces as allowed."), bob.getReceivedMessages());
        CraftingInventory grid = new CraftingInventory();
        grid.setResult(item(Material.MACE));
        // Prepare events are not cancelled; the result is cleared instead.
        assertNull(call(new PrepareItemCraftEvent(view(grid, bob))).getInventory().getResult());
        assertTrue(call(new SmithItemEvent(view(new CraftingInventory(), bob), item(Material.MACE))).isCancelled());
        assertNull(call(new PrepareSmithingEvent(view(new CraftingInventory(), bob), item(Material.MACE))).getResult());
        // Enchanting is allowed while no enchanted mace exists.
        assertFalse(call(new EnchantItemEvent(bob, table)).isCancelled(), "no enchanted mace yet");

        alice.getInventory().setItemInOffHand(enchanted(Material.MACE));
        EnchantmentOffer[] offers = {new EnchantmentOffer(Enchantment.DENSITY, 1, 5), null, null};
        // With an enchanted mace in Alice's off hand, the offers are nulled and both enchanting
        // events are cancelled.
        assertTrue(call(new PrepareItemEnchantEvent(bob, table, offers)).isCancelled());
        assertNull(offers[0]);
        assertTrue(call(new EnchantItemEvent(bob, table)).isCancelled());
        assertNull(call(new PrepareAnvilEvent(view(new Inventory(InventoryType.ANVIL, null, 3), bob), enchanted(Material.MACE))).getResult());
    }

    @Test
    void spearLimitsApplyPerMaterialAndToEnchantedSpears() throws Exception {
        // Iron spears are capped at 1, and Alice already holds one.
        start("restrictions.unique.spear.material-limits", Map.of("minecraft:iron_spear", 1));
        Player alice = join("Alice");
        Player bob = join("Bob");
        ItemStack aliceSpear = item(Material.IRON_SPEAR);
        alice.getInventory().addItem(aliceSpear);

        assertTrue(craftCancelled(bob, item(Material.IRON_SPEAR)));
        assertEquals(List.of("The server already has as many of this spear as allowed."), bob.getReceivedMessages());
        assertFalse(craftCancelled(bob, item(Material.DIAMOND_SPEAR)), "no limit on unenchanted diamond spears");
        assertTrue(pickupCancelled(alice, item(Material.IRON_SPEAR)));
        // Alice's dropped iron spear is removed, while Bob's stays in the world.
        assertTrue(drop(alice, item(Material.IRON_SPEAR)).isDead());
        assertFalse(drop(bob, item(Material.IRON_SPEAR)).isDead());

        Inventory chest = new Inventory(InventoryType.CHEST, null, 27);
        chest.setItem(0, new ItemStack(Material.IRON_SPEAR, 2));
        // Clicking a stack of two iron spears in a chest is refused and reported on the action
        // bar; dragging them in is refused too.
        assertTrue(call(new InventoryClickEvent(view(chest, bob), 0)).isCancelled());
        assertEquals(List.of("This spear is not allowed."), bob.getReceivedActionBars());
        assertTrue(call(new InventoryDragEvent(view(chest, bob), Map.of(1, new ItemStack(Material.IRON_SPEAR, 2)))).isCancelled());

        // With Alice holding an enchanted spear, enchanting, anvil preparation and taking the
        // anvil's output are all refused for another one.
        alice.getInventory().addItem(enchanted(Material.DIAMOND_SPEAR));
        ItemStack table = item(Material.DIAMOND_SPEAR);
        assertTrue(call(new EnchantItemEvent(bob, table)).isCancelled());
        assertTrue(call(new PrepareItemEnchantEvent(bob, table, new EnchantmentOffer[3])).isCancelled());
        assertNull(call(new PrepareAnvilEvent(view(new Inventory(InventoryType.ANVIL, null, 3), bob), enchanted(Material.DIAMOND_SPEAR))).getResult());
        Inventory anvil = new Inventory(InventoryType.ANVIL, null, 3);
        anvil.setItem(2, enchanted(Material.DIAMOND_SPEAR));
        assertTrue(call(new InventoryClickEvent(view(anvil, bob), 2)).isCancelled());
        // Smithing an iron spear is refused by the iron cap.
        assertTrue(call(new SmithItemEvent(view(new CraftingInventory(), bob), item(Material.IRON_SPEAR))).isCancelled());
    }

    @Test
    void perMaterialLimitTakesPrecedenceOverTheEnchantedLimitAndZeroRefusesAll() throws Exception {
        // "*" allows every spear material. Iron has its own cap of 2, golden spears a cap of 0,
        // and maces a cap of 0.
        start("restrictions.unique.spear.allowed-materials", List.of("*"),
                "restrictions.unique.spear.material-limits", Map.of("minecraft:iron_spear", 2, "minecraft:golden_spear", 0),
                "restrictions.unique.mace.max-normal", 0);
        Player bob = join("Bob");
        bob.getInventory().setItemInOffHand(enchanted(Material.IRON_SPEAR));
        bob.getInventory().addItem(enchanted(Material.DIAMOND_SPEAR));

        // Bob holds one enchanted iron spear and one enchanted diamond spear. A second iron spear
        // stays within its own cap of 2, while a second diamond spear goes over the enchanted cap.
        assertFalse(pickupCancelled(bob, enchanted(Material.IRON_SPEAR)), "per-material limit 2");
        assertTrue(pickupCancelled(bob, enchanted(Material.DIAMOND_SPEAR)), "enchanted limit 1");
        // A cap of 0 refuses even the first item.
        assertTrue(craftCancelled(bob, item(Material.GOLDEN_SPEAR)));
        assertTrue(craftCancelled(bob, item(Material.MACE)));
    }

    @Test
    void firstNetheriteSpearLocksOtherSpearsUntilTheLastOneIsGone() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        ItemStack ironSpear = item(Material.IRON_SPEAR);
        assertFalse(useDenied(bob, Action.RIGHT_CLICK_AIR, ironSpear));
        // The first netherite craft sets the lock; from then on other spears are refused for use,
        // crafting and pickup.
        assertFalse(craftCancelled(alice, item(Material.NETHERITE_SPEAR)));
        assertTrue(plugin.isFirstNetheriteSpearCrafted());
        alice.getInventory().addItem(item(Material.NETHERITE_SPEAR));

        assertTrue(useDenied(bob, Action.RIGHT_CLICK_AIR, ironSpear));
        assertEquals(List.of(NETHERITE_ONLY), bob.getReceivedActionBars());
        assertTrue(craftCancelled(bob, item(Material.IRON_SPEAR)));
        assertTrue(pickupCancelled(bob, item(Material.IRON_SPEAR)), "netherite-only rule");

        // A dropped netherite spear remains in the world while Alice's copy is cleared, so the
        // recount after the explosion still finds one.
        Item dropped = world.addEntity(new Item(item(Material.NETHERITE_SPEAR)));
        alice.getInventory().setItem(0, null);
        call(new BlockExplodeEvent());
        assertTrue(plugin.isFirstNetheriteSpearCrafted(), "one is left");
        destroy(dropped);
        assertFalse(plugin.isFirstNetheriteSpearCrafted());
        // The default of true here means a missing key would also fail this check.
        assertFalse(YamlConfiguration.loadConfiguration(new File(dataFolder, "data.yml")).getBoolean("first-netherite-spear-crafted", true));
        assertEquals(1, count(bob.getReceivedMessages(), "The netherite spear was destroyed."));
        assertFalse(useDenied(bob, Action.RIGHT_CLICK_AIR, ironSpear));
    }

    @Test
    void allowedMaterialsDecideTheNetheriteOnlyRule() throws Exception {
        // The lock is off, so only allowed-materials decides; with the default list, only the
        // netherite spear may be used.
        start("restrictions.unique.spear.lock-others-after-first-netherite", false);
        Player bob = join("Bob");
        assertTrue(useDenied(bob, Action.RIGHT_CLICK_AIR, item(Material.IRON_SPEAR)), "empty list");
        assertFalse(useDenied(bob, Action.RIGHT_CLICK_AIR, item(Material.NETHERITE_SPEAR)));

        // Entries are trimmed, and both the namespace and the case are ignored.
        plugin.getConfig().set("restrictions.unique.spear.allowed-materials", List.of(" minecraft:Iron_Spear ", "DIAMOND_SPEAR"));
        assertFalse(useDenied(bob, Action.RIGHT_CLICK_AIR, item(Material.IRON_SPEAR)));
        assertTrue(useDenied(bob, Action.RIGHT_CLICK_AIR, item(Material.GOLDEN_SPEAR)));
        assertEquals("This spear is not allowed.", bob.getReceivedActionBars().get(0));

        // "*" allows every spear material.
        plugin.getConfig().set("restrictions.unique.spear.allowed-materials", List.of("*"));
        assertFalse(useDenied(bob, Action.RIGHT_CLICK_AIR, item(Material.GOLDEN_SPEAR)));
    }

    @Test
    void inventoriesAreTrimmedOnJoinHeldItemPickupAndClick() throws Exception {
        start("restrictions.unique.trim-excess-inventory", true,
                "restrictions.unique.spear.lock-others-after-first-netherite", false);
        // Bob's inventory is filled before he joins, so the join itself does the trimming.
        Player bob = new Player("Bob");
        ItemStack maces = new ItemStack(Material.MACE, 3);
        ItemStack ironSpear = item(Material.IRON_SPEAR);
        ItemStack offHand = enchanted(Material.NETHERITE_SPEAR);
        bob.getInventory().addItem(maces);
        bob.getInventory().addItem(ironSpear);
        bob.getInventory().setItemInOffHand(offHand);
        server.join(bob);
        // Three maces are cut to one and the iron spear is taken; the off-hand netherite spear
        // stays.
        assertEquals(1, maces.getAmount());
        assertEquals(0, ironSpear.getAmount(), "not allowed under the netherite-only rule");
        assertEquals(1, offHand.getAmount(), "the off hand counts once");

        ItemStack extra = enchanted(Material.NETHERITE_SPEAR);
        bob.getInventory().addItem(extra);
        call(new PlayerItemHeldEvent(bob));
        // Switching held items removes one of the two enchanted netherite spears.
        assertEquals(1, offHand.getAmount() + extra.getAmount(), "one enchanted netherite spear kept");

        ItemStack picked = item(Material.MACE);
        // The pickup itself passes, and the extra mace is trimmed on the next tick.
        assertFalse(pickupCancelled(bob, picked));
        bob.getInventory().addItem(picked);
        server.tick(1);
        assertEquals(0, picked.getAmount());

        ItemStack clicked = item(Material.MACE);
        bob.getInventory().addItem(clicked);
        // A click in slot 40 of a chest view triggers trimming on the next tick.
        call(new InventoryClickEvent(view(new Inventory(InventoryType.CHEST, null, 27), bob), 40));
        server.tick(1);
        assertEquals(0, clicked.getAmount());
    }

    @Test
    void generatedLootLosesRestrictedItems() throws Exception {
        // Iron spears are capped at 0, so the loot loses its iron spear.
        start("restrictions.unique.spear.material-limits", Map.of("minecraft:iron_spear", 0));
        ItemStack ironSpear = item(Material.IRON_SPEAR);
        ItemStack mace = item(Material.MACE);
        List<ItemStack> loot = new ArrayList<>(List.of(ironSpear, mace, item(Material.DIAMOND_SPEAR)));
        call(new LootGenerateEvent(loot));
        // Exactly one of the three entries goes, and a non-null first entry shows it was taken out
        // of the list rather than replaced with null.
        assertEquals(2, loot.size());
        assertFalse(loot.contains(ironSpear));
        assertNotNull(loot.get(0));
    }
}
