/*
 * Checks the server-wide counting behind the mace and spear limits: the scan of loaded and
 * unloaded chunks, items nested in shulker boxes and bundles, matching of container and entity
 * types, counting changes when an inventory closes, the offline ender chest cache file,
 * announcements of destroyed items, NPC removal and the admin command. Results are read mostly
 * from the scan and unique books sent to the console, which arrive there as lines, and from
 * whether crafts or anvil results are refused. server.tick advances the task that runs each tick,
 * so scans, snapshots and removals only happen after the test ticks.
 */
package com.example.combatplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;

class ServerWideCountTest extends PluginTestSupport {
    /**
     * Caps the scan at block 31 in x and z. Block 31 lies in chunk 1 (31 / 16 = 1), so chunks
     * beyond 1 fall outside the scan.
     */
    private static final Object[] SMALL_SCAN = {"restrictions.unique.global-scan.max-block-x", 31, "restrictions.unique.global-scan.max-block-z", 31};

    private List<String> consoleCommand(String line) {
        // The console's message list is cleared first and then copied, so the result holds only
        // this command's lines and is not emptied by the next call.
        List<String> received = server.getConsoleSender().getReceivedMessages();
        received.clear();
        server.dispatchCommand(server.getConsoleSender(), line);
        return new ArrayList<>(received);
    }

    private ItemStack anvilResult(Player player, ItemStack result) {
        // A three-slot anvil view; a null result means the plug-in refused the item.
        return call(new PrepareAnvilEvent(view(new Inventory(InventoryType.ANVIL, null, 3), player), result)).getResult();
    }

    private Chest chestAt(int chunkX, int chunkZ, ItemStack... items) {
        Chest chest = new Chest();
        for (ItemStack stack : items) chest.getInventory().addItem(stack);
        // The chest is added to a chunk, not to a block position, so the chunk coordinates decide
        // whether it falls inside the scan bounds.
        world.getChunkAt(chunkX, chunkZ).addTileEntity(chest);
        return chest;
    }

    @Test
    void startAndStopKeepTheCacheAndTheNetheriteLock() throws Exception {
        start(SMALL_SCAN);
        // saveDefaultConfig in onEnable wrote config.yml into the folder.
        assertTrue(new File(dataFolder, "config.yml").exists());
        Player alice = join("Alice");
        // The first netherite craft passes and sets the lock; the spear then sits only in Alice's
        // ender chest.
        assertFalse(craftCancelled(alice, item(Material.NETHERITE_SPEAR)));
        alice.getEnderChest().addItem(item(Material.NETHERITE_SPEAR));
        server.tick(3);
        // After three ticks, the third line of the scan book reports a pass.
        assertTrue(consoleCommand("combatplugin scan").get(2).startsWith("Last pass: 2"));
        // Stopping runs onDisable, which writes the cache file.
        server.stop();
        assertTrue(new File(dataFolder, "offline-enderchest-cache.yml").exists());

        // A restart in the same folder reads the lock back from data.yml and lists Alice, now
        // offline, from the cache.
        start(SMALL_SCAN);
        assertTrue(plugin.isFirstNetheriteSpearCrafted());
        server.tick(3);
        assertTrue(plugin.isFirstNetheriteSpearCrafted(), "the cached spear keeps the lock");
        assertTrue(consoleCommand("combatplugin unique").contains("- " + alice.getUniqueId() + " (offline)"));
    }

    @Test
    void destroyedMacesAndSpearsAreAnnouncedOnce() throws Exception {
        start();
        Player alice = join("Alice");
        // A despawn followed by damage on the same mace, and two damage events on a spear in
        // separate ticks, still give one announcement each.
        Item mace = world.addEntity(new Item(item(Material.MACE)));
        call(new ItemDespawnEvent(mace));
        call(new EntityDamageEvent(mace));
        mace.remove();
        server.tick(1);
        Item spear = world.addEntity(new Item(enchanted(Material.IRON_SPEAR)));
        call(new EntityDamageEvent(spear));
        server.tick(1);
        call(new EntityDamageEvent(spear));
        spear.remove();
        server.tick(1);
        assertEquals(List.of("A mace was destroyed.", "An enchanted spear was destroyed."), alice.getReceivedMessages());
    }

    @Test
    void scanCountsContainersInUnloadedChunksForTheLimits() throws Exception {
        // Only "world" is among the listed worlds that exist, so the mace in "other" is never
        // counted.
        start(SMALL_SCAN[0], SMALL_SCAN[1], SMALL_SCAN[2], SMALL_SCAN[3],
                "restrictions.unique.global-scan.worlds", List.of("world", "missing"));
        Player bob = join("Bob");
        Chest elsewhere = new Chest();
        elsewhere.getInventory().addItem(item(Material.MACE));
        server.createWorld("other").getChunkAt(0, 0).addTileEntity(elsewhere);
        server.getWorld("other").unloadChunkRequest(0, 0);
        chestAt(1, 1, item(Material.MACE), enchanted(Material.IRON_SPEAR));
        // Chunk 1,1 is inside the bounds and chunk 3,3 is not, so one mace and one enchanted spear
        // are counted.
        world.unloadChunkRequest(1, 1);
        chestAt(3, 3, item(Material.MACE));
        world.unloadChunkRequest(3, 3);
        // Before any tick, nothing in unloaded chunks has been counted, so the craft passes.
        assertFalse(craftCancelled(bob, item(Material.MACE)));

        server.tick(3);
        assertFalse(world.isChunkLoaded(1, 1), "unloaded again after the scan");
        assertTrue(craftCancelled(bob, item(Material.MACE)));
        List<String> book = consoleCommand("combatplugin scan");
        // Indexes 5 and 6 of the book hold the mace counts, and indexes 9 to 11 hold the spear
        // section.
        assertEquals(List.of("Normal: 1", "Enchanted: 0"), book.subList(5, 7));
        assertEquals(List.of("- Iron Spear", "  Total: 1", "  Enchanted: 1"), book.subList(9, 12));
    }

    @Test
    void nestedShulkerBoxesAndBundlesCountTimesTheirAmounts() throws Exception {
        start(SMALL_SCAN);
        // Two boxes, each holding three maces and two bundles of one spear each: maces 3 × 2 = 6,
        // spears 1 × 2 × 2 = 4.
        ItemStack bundles = new ItemStack(Material.BUNDLE, 2);
        ((BundleMeta) bundles.getItemMeta()).addItem(item(Material.IRON_SPEAR));
        ItemStack boxes = new ItemStack(Material.RED_SHULKER_BOX, 2);
        ShulkerBox box = (ShulkerBox) ((BlockStateMeta) boxes.getItemMeta()).getBlockState();
        box.getInventory().addItem(new ItemStack(Material.MACE, 3));
        box.getInventory().addItem(bundles);
        chestAt(0, 0, boxes);

        server.tick(3);
        List<String> book = consoleCommand("combatplugin scan");
        assertEquals("Normal: 6", book.get(5));
        assertEquals("  Total: 4", book.get(10));
    }

    @Test
    void containerTokensMatchPrefixSuffixAndWildcard() throws Exception {
        start(SMALL_SCAN[0], SMALL_SCAN[1], SMALL_SCAN[2], SMALL_SCAN[3],
                "restrictions.unique.global-scan.container-materials", List.of("minecraft:shulker_box", "bar*", "hop"));
        List<Container> containers = List.of(new ShulkerBox(Material.RED_SHULKER_BOX), new Container(Material.BARREL),
                new Container(Material.HOPPER), new Chest());
        for (Container container : containers) {
            container.getInventory().addItem(item(Material.MACE));
            world.getChunkAt(0, 0).addTileEntity(container);
        }
        server.tick(3);
        assertEquals("Normal: 2", consoleCommand("combatplugin scan").get(5));
    }

    @Test
    void entityTokensMatchPrefixAndBothMinecartSpellings() throws Exception {
        // A mace on the armor stand and one in the storage minecart are counted, but not the one
        // in the frame. With two counted, crafting a third stays within a cap of 3 but not within
        // a cap of 2.
        start("restrictions.unique.global-scan.entity-types", List.of("minecraft:armor", "MINECART_CHEST"),
                "restrictions.unique.mace.max-normal", 3);
        Player bob = join("Bob");
        world.addEntity(new ArmorStand()).getEquipment().setItemInMainHand(item(Material.MACE));
        world.addEntity(new StorageMinecart()).getInventory().addItem(item(Material.MACE));
        world.addEntity(new ItemFrame(item(Material.MACE)));

        assertFalse(craftCancelled(bob, item(Material.MACE)), "the item frame is not counted");
        plugin.getConfig().set("restrictions.unique.mace.max-normal", 2);
        assertTrue(craftCancelled(bob, item(Material.MACE)));
    }

    @Test
    void containerDeltasNeverPushTheCachedTotalsBelowZero() throws Exception {
        // With a cap of 15 blocks, only chunk 0 is scanned, so the chest in chunk 5 is counted
        // only through the close event.
        start("restrictions.unique.global-scan.max-block-x", 15, "restrictions.unique.global-scan.max-block-z", 15);
        Player alice = join("Alice");
        Chest chest = chestAt(5, 5, new ItemStack(Material.MACE, 2));
        call(new InventoryCloseEvent(view(chest.getInventory(), alice)));
        server.tick(1);
        assertEquals("Normal: 2", consoleCommand("combatplugin scan").get(5));

        // Emptying the chest and closing it again takes the 2 back, and the count returns to 0.
        chest.getInventory().setItem(0, null);
        call(new InventoryCloseEvent(view(chest.getInventory(), alice)));
        server.tick(1);
        assertEquals("Normal: 0", consoleCommand("combatplugin scan").get(5));
    }

    @Test
    void aDoubleChestCountsOnceInTheScanTheLimitsAndItsChanges() throws Exception {
        start(SMALL_SCAN[0], SMALL_SCAN[1], SMALL_SCAN[2], SMALL_SCAN[3],
                "restrictions.unique.mace.max-normal", 2, "restrictions.unique.spear.max-enchanted", 2);
        Player alice = join("Alice");
        // Both halves are chests in chunk 0; slots 30 and 31 lie in the second half of the 54
        // slots.
        DoubleChest both = new DoubleChest(chestAt(0, 0), chestAt(0, 0));
        both.getInventory().setItem(30, item(Material.MACE));
        both.getInventory().setItem(31, item(Material.NETHERITE_SPEAR));
        assertFalse(craftCancelled(alice, item(Material.MACE)));
        assertFalse(craftCancelled(alice, item(Material.NETHERITE_SPEAR)));

        server.tick(3);
        // Neither the scan, nor the close event, nor a unique refresh counts the mace twice.
        assertEquals("Normal: 1", consoleCommand("combatplugin scan").get(5));
        call(new InventoryCloseEvent(view(both.getInventory(), alice)));
        server.tick(1);
        consoleCommand("combatplugin unique");
        assertEquals("Normal: 1", consoleCommand("combatplugin scan").get(5));
    }

    @Test
    void enderChestsAreCachedOnQuitAndPeriodicallyAndDroppedOnJoin() throws Exception {
        start("restrictions.unique.global-scan.save-online-ender-cache-interval-ticks", 100);
        Player alice = join("Alice");
        Player bob = join("Bob");
        alice.getEnderChest().addItem(enchanted(Material.MACE));
        bob.getEnderChest().addItem(item(Material.IRON_SPEAR));
        // The ender chest is snapshotted on quit, so emptying it afterwards leaves the cached
        // enchanted mace counted and Bob's anvil is refused.
        server.quit(alice);
        alice.getEnderChest().setItem(0, null);
        assertNull(anvilResult(bob, enchanted(Material.MACE)));

        // After 100 ticks the periodic save writes the file. Keys are players.<id>.mace.enchanted
        // and players.<id>.spear.total.<namespaced material>.
        server.tick(100);
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(dataFolder, "offline-enderchest-cache.yml"));
        assertEquals(1, saved.getInt("players." + alice.getUniqueId() + ".mace.enchanted", 0));
        assertEquals(1, saved.getInt("players." + bob.getUniqueId() + ".spear.total.minecraft:iron_spear", 0));

        // Rejoining drops Alice's cached entry; her live chest is now empty, so the anvil allows
        // the enchanted mace.
        server.join(alice);
        assertNotNull(anvilResult(bob, enchanted(Material.MACE)));
    }

    @Test
    void anOnlinePlayersSnapshotIsNeitherCountedNorListedAgain() throws Exception {
        start("restrictions.unique.mace.max-normal", 2, "restrictions.unique.spear.max-enchanted", 2,
                "restrictions.unique.global-scan.save-online-ender-cache-interval-ticks", 100);
        Player alice = join("Alice");
        Player bob = join("Bob");
        alice.getEnderChest().addItem(item(Material.MACE));
        alice.getEnderChest().addItem(enchanted(Material.NETHERITE_SPEAR));
        // After the snapshot, Alice's mace must count once rather than as both live and cached, so
        // Bob's craft stays within the cap of 2.
        server.tick(100);
        assertFalse(craftCancelled(bob, item(Material.MACE)));
        assertNotNull(anvilResult(bob, enchanted(Material.NETHERITE_SPEAR)));
        List<String> book = consoleCommand("combatplugin unique");
        assertEquals(List.of("Maces:", "- Alice x1", ""), book.subList(2, 5));
        assertFalse(book.contains("- Alice (offline)"));
    }

    @Test
    void aHeldItemCountsOnceInTheServerWideLimits() throws Exception {
        // Each item is held in one off hand and counts once, so caps of 2 still allow a second.
        start("restrictions.unique.mace.max-normal", 2, "restrictions.unique.spear.max-enchanted", 2);
        join("Alice").getInventory().setItemInOffHand(item(Material.MACE));
        join("Bob").getInventory().setItemInOffHand(item(Material.NETHERITE_SPEAR));
        Player carol = join("Carol");
        assertFalse(craftCancelled(carol, item(Material.MACE)));
        assertFalse(craftCancelled(carol, item(Material.NETHERITE_SPEAR)));
    }

    @Test
    void cacheFileSkipsKeysThatAreNoIdsAndReadsNegativeCountsAsZero() throws Exception {
        // A well-formed UUID string, so this key parses as a player id while "not-an-id" is
        // skipped.
        String id = "0b0c4a5e-1f2a-4c3d-9e8f-000000000001";
        Files.writeString(new File(dataFolder, "offline-enderchest-cache.yml").toPath(), String.join("\n",
                "players:",
                "  not-an-id: {mace: {normal: 5}}",
                "  " + id + ":",
                "    mace: {normal: -3, enchanted: 2}",
                "    spear: {total: {MINECRAFT:IRON_SPEAR: 1}}", ""));
        start();
        Player bob = join("Bob");
        bob.getInventory().addItem(item(Material.MACE));
        // The cached -3 adds nothing, so Bob's own mace alone reaches the default cap and the
        // craft is refused.
        assertTrue(craftCancelled(bob, item(Material.MACE)), "-3 reads as 0");
        List<String> book = consoleCommand("combatplugin unique");
        assertEquals(List.of("Maces:", "- Bob x1", ""), book.subList(2, 5));
        assertEquals(List.of("Enchanted maces:", "- " + id + " (offline) x2"), book.subList(5, 7));
        // The upper-case, namespaced key still resolves to Iron Spear.
        assertEquals(List.of("- " + id + " (offline)", "  Iron Spear x1"), book.subList(9, 11));
    }

    @Test
    void npcRemovalRemovesEntitiesAndCancelsSpawns() throws Exception {
        start();
        Entity zombie = world.addEntity(new Entity(EntityType.ZOMBIE));
        server.tick(1);
        assertFalse(zombie.isDead(), "off by default");

        // Enabling removal at runtime removes the existing mob on the next tick and kills new
        // spawns at once, so the world ends up empty.
        plugin.getConfig().set("npc-removal.enabled", true);
        server.tick(1);
        assertTrue(zombie.isDead());
        assertTrue(world.addEntity(new Villager()).isDead());
        assertEquals(List.of(), world.getEntities());
    }

    @Test
    void adminCommandShowsTotalsHoldersAndScan() throws Exception {
        start();
        Player admin = join("Admin");
        admin.addPermission("combatplugin.admin");
        admin.getInventory().setItemInOffHand(enchanted(Material.IRON_SPEAR));
        Player alice = join("Alice");
        alice.getInventory().setItemInOffHand(item(Material.MACE));
        Player carol = join("Carol");
        carol.getEnderChest().addItem(enchanted(Material.MACE));
        server.quit(carol);
        chestAt(0, 0, item(Material.MACE));

        // debug counts only online players' inventories: Alice's mace and the admin's enchanted
        // spear, not Carol's cached mace or the chest.
        server.dispatchCommand(admin, "/combatplugin debug");
        assertEquals(List.of("Maces online: 1", "Enchanted maces online: 0", "Spears online:",
                "minecraft:iron_spear: 1 (1 enchanted)"), admin.getReceivedMessages());
        server.dispatchCommand(admin, "/combatplugin unique");
        List<String> unique = pages(admin.getOpenedBooks().get(0));
        // The first page is full, with 14 lines.
        assertEquals(14, unique.get(0).split("\n").length);
        assertTrue(unique.get(0).contains("Maces:\n- Alice x1\n\nEnchanted maces:\n- Carol (offline) x1"));
        assertTrue(unique.get(0).endsWith("Enchanted spears:\n- Admin\n  Iron Spear x1"));
        server.dispatchCommand(admin, "/combatplugin scan");
        assertTrue(pages(admin.getOpenedBooks().get(1)).get(0).contains("Last pass: none complete yet\n\nMaces:\nNormal: 1"),
                "unique refreshes the loaded containers");

        server.dispatchCommand(admin, "/combatplugin foo");
        // The four debug lines come first, so the usage text is the fifth message.
        assertEquals("/combatplugin <debug|unique|scan>", admin.getReceivedMessages().get(4));
        server.dispatchCommand(alice, "/combatplugin debug");
        // Without the admin permission, Bukkit rejects the command before onCommand runs.
        assertEquals(List.of("I'm sorry, but you do not have permission to perform this command."), alice.getReceivedMessages());
    }
}
