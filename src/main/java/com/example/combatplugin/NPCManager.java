/*
 * Enforces server-wide caps on maces and spears by counting them in online players' inventories
 * and ender chests, in cached ender-chest counts for offline players, in block containers, in
 * dropped items and in item-holding entities, and by vetoing crafts, smithing, enchants, anvil
 * results, pickups, drops and clicks that would push a count past configured limits. A background
 * scan, advanced a few chunks per call by tickGlobalScan, sums container contents into scan-build
 * fields and copies them into the cached-container fields when a full pass ends. Between passes,
 * inventory events patch those cached totals with per-inventory deltas. Offline ender-chest counts
 * persist in a YAML file. A first-netherite-spear flag kept by the plugin can lock out other spear
 * materials until the global netherite spear count falls to zero.
 */
package com.example.combatplugin;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;

/**
 * The maps and counters here are plain unsynchronized fields, touched from event handlers and from
 * runTask callbacks, which Bukkit runs on the main server thread.
 */
public final class NPCManager implements Listener {

    /**
     * Suppression window in milliseconds for repeated destroy broadcasts, used both per item
     * entity id and for the single netherite spear message; a broadcast at 10000 ms blocks another
     * of the same kind until 12500 ms.
     */
    private static final long DESTROY_MESSAGE_DEDUP_MS = 2500L;
    private final CombatPlugin plugin;
    /**
     * The offline ender-chest cache is stored in this file inside the plugin data folder.
     */
    private final File offlineEnderCacheFile;
    /**
     * Ender-chest counts per player UUID, including contents nested in shulker boxes and bundles;
     * entries are dropped on join, rewritten on quit and by periodic snapshots, and skipped by
     * counters while that player is online.
     */
    private final Map<UUID, CachedEnderCounts> offlineEnderCache = new HashMap<>();
    /**
     * Container totals from the last committed scan pass, adjusted afterwards by deltas from
     * updateContainerSnapshot; spear maps are keyed by ids like "minecraft:netherite_spear".
     */
    private int cachedContainerMaceNormal;
    private int cachedContainerMaceEnchanted;
    private final Map<String, Integer> cachedContainerSpearTotal = new HashMap<>();
    private final Map<String, Integer> cachedContainerSpearEnchanted = new HashMap<>();
    /**
     * Accumulators for the scan pass in progress; counters read only the cached fields above, so a
     * half-finished pass has no effect until commitScanBuildToCache copies these over.
     */
    private final Map<String, Integer> scanBuildSpearTotal = new HashMap<>();
    private final Map<String, Integer> scanBuildSpearEnchanted = new HashMap<>();
    private int scanBuildMaceNormal;
    private int scanBuildMaceEnchanted;
    /**
     * Scan cursor: worlds in list order, then chunk X as the outer loop and chunk Z as the inner
     * loop, all bounds inclusive.
     */
    private List<World> scanWorlds = new ArrayList<>();
    private int scanMinChunkX;
    private int scanMaxChunkX;
    private int scanMinChunkZ;
    private int scanMaxChunkZ;
    private int scanWorldIndex;
    private int scanChunkX;
    private int scanChunkZ;
    /**
     * Set once by configureScanIfNeeded and not reset in this class, so scan bounds and worlds are
     * read from config only on the first scan call.
     */
    private boolean scanConfigured;
    /**
     * Counts tickGlobalScan calls since the last ender-chest snapshot and file save.
     */
    private long enderSnapshotTickCounter;
    /**
     * Zero means no pass has completed yet, which getLastScanCompletedAtFormatted reports with a
     * translated placeholder.
     */
    private long lastScanCompletedAtMillis;
    /**
     * Last counted contents per container inventory; a WeakHashMap lets entries go once the
     * inventory object is no longer referenced elsewhere. updateContainerSnapshot subtracts the
     * stored value from a fresh count to get the delta it applies to the cached totals.
     */
    private final Map<Inventory, CounterResult> containerSnapshots = new WeakHashMap<>();
    /**
     * Item entity UUID to the time its destroy message was last broadcast; pruned on each check.
     */
    private final Map<UUID, Long> recentDestroyAnnouncements = new HashMap<>();
    /**
     * Player UUID to the time of their last throttled enchant-blocked warning.
     */
    private final Map<UUID, Long> recentEnchantWarns = new HashMap<>();
    private long lastNetheriteSpearDestroyMessageAtMillis = 0L;
    /**
     * Starts at -1 so that the first refresh, which has no earlier positive count, cannot count as
     * the moment the last netherite spear disappeared.
     */
    private int lastKnownNetheriteSpears = -1;
    private int lastKnownMaceNormal = -1;
    private int lastKnownMaceEnchanted = -1;

    /**
     * Only builds the cache file path; the in-memory cache stays empty until loadOfflineEnderCache
     * is called.
     */
    public NPCManager(CombatPlugin plugin) {
        this.plugin = plugin;
        this.offlineEnderCacheFile = new File(plugin.getDataFolder(), "offline-enderchest-cache.yml");
    }

    /**
     * Same shape as CounterResult: maces split into unenchanted and enchanted, spears as a
     * per-material total plus the enchanted subset of that total.
     */
    private record CachedEnderCounts(int maceNormal, int maceEnchanted, Map<String, Integer> spearTotal, Map<String, Integer> spearEnchanted) {
    }

    /**
     * When npc-removal.enabled is true (default false), removes every entity that is not a player
     * from every world on each call.
     */
    public void tickNpcRemoval() {
        if (!plugin.getConfig().getBoolean("npc-removal.enabled", false)) return;
        for (World world : Bukkit.getWorlds()) {
            // Iterates a copy of the entity list so that removing entities cannot disturb the
            // loop.
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                if (entity.getType() != EntityType.PLAYER) entity.remove();
            }
        }
    }

    /**
     * Each call scans chunks-per-tick chunks (at least 1, default 2) and, every snapshotEvery
     * calls (at least 100, default 1200), refreshes online players' ender-chest entries and writes
     * the cache file. With the default bounds 0 to 5000, chunk indexes run 0 to 312, so one world
     * has 313 × 313 = 97969 chunks, about 48985 calls at 2 chunks per call.
     */
    public void tickGlobalScan() {
        configureScanIfNeeded();
        // If no configured world name resolved, nothing is scanned and the ender-chest snapshot
        // counter does not advance either.
        if (scanWorlds.isEmpty()) return;
        // Math.max keeps a zero or negative setting from stopping the scan.
        int chunksPerTick = Math.max(1, plugin.getConfig().getInt("restrictions.unique.global-scan.chunks-per-tick", 2));
        for (int i = 0; i < chunksPerTick; i++) scanSingleChunkStep();
        // A floor of 100 calls keeps a small setting from saving the file on nearly every call.
        long snapshotEvery = Math.max(100L, plugin.getConfig().getLong("restrictions.unique.global-scan.save-online-ender-cache-interval-ticks", 1200L));
        enderSnapshotTickCounter++;
        if (enderSnapshotTickCounter >= snapshotEvery) {
            enderSnapshotTickCounter = 0L;
            snapshotAllOnlineEnderChestsToCache();
            saveOfflineEnderCache();
        }
    }

    /**
     * Converts block bounds to inclusive chunk bounds with floorDiv, which rounds toward negative
     * infinity: min-block-x = -20 gives chunk -2, where plain division would give -1 and miss
     * blocks -20 to -17. Math.min and Math.max accept the two bounds in either order.
     */
    private void configureScanIfNeeded() {
        if (scanConfigured) return;
        int minX = plugin.getConfig().getInt("restrictions.unique.global-scan.min-block-x", 0);
        int maxX = plugin.getConfig().getInt("restrictions.unique.global-scan.max-block-x", 5000);
        int minZ = plugin.getConfig().getInt("restrictions.unique.global-scan.min-block-z", 0);
        int maxZ = plugin.getConfig().getInt("restrictions.unique.global-scan.max-block-z", 5000);
        scanMinChunkX = Math.floorDiv(Math.min(minX, maxX), 16);
        scanMaxChunkX = Math.floorDiv(Math.max(minX, maxX), 16);
        scanMinChunkZ = Math.floorDiv(Math.min(minZ, maxZ), 16);
        scanMaxChunkZ = Math.floorDiv(Math.max(minZ, maxZ), 16);
        scanWorlds = new ArrayList<>();
        List<String> worldsCfg = plugin.getConfig().getStringList("restrictions.unique.global-scan.worlds");
        // An absent or empty list scans every world loaded at this moment; listed names that do
        // not resolve are dropped without notice.
        if (worldsCfg == null || worldsCfg.isEmpty()) scanWorlds.addAll(Bukkit.getWorlds());
        else for (String worldName : worldsCfg) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) scanWorlds.add(world);
        }
        // Starts the cursor and the build accumulators from zero for the first pass.
        scanWorldIndex = 0;
        scanChunkX = scanMinChunkX;
        scanChunkZ = scanMinChunkZ;
        scanBuildMaceNormal = 0;
        scanBuildMaceEnchanted = 0;
        scanBuildSpearTotal.clear();
        scanBuildSpearEnchanted.clear();
        scanConfigured = true;
    }

    /**
     * Each call handles one chunk; when the world index has run past the last world, the call
     * commits the finished pass and resets the cursor instead, so a full pass takes one extra
     * call.
     */
    private void scanSingleChunkStep() {
        if (scanWorldIndex >= scanWorlds.size()) {
            commitScanBuildToCache();
            scanWorldIndex = 0;
            scanChunkX = scanMinChunkX;
            scanChunkZ = scanMinChunkZ;
            scanBuildMaceNormal = 0;
            scanBuildMaceEnchanted = 0;
            scanBuildSpearTotal.clear();
            scanBuildSpearEnchanted.clear();
            return;
        }
        // The chunk is loaded if needed, and its load state beforehand is remembered.
        World world = scanWorlds.get(scanWorldIndex);
        int cx = scanChunkX;
        int cz = scanChunkZ;
        boolean wasLoaded = world.isChunkLoaded(cx, cz);
        Chunk chunk = world.getChunkAt(cx, cz);
        // Only tile entities that hold an inventory and pass the container-material filter are
        // counted.
        for (BlockState state : chunk.getTileEntities()) {
            if (!(state instanceof InventoryHolder holder)) continue;
            if (!shouldCountContainerBlock(state.getType().name())) continue;
            // For a chest that is half of a double chest, blockInventory gives only that half, so
            // each half is counted once as the scan walks both chunks' tile entities.
            Inventory inventory = blockInventory(holder);
            if (inventory == null) continue;
            CounterResult snapshot = countInventoryContents(inventory);
            scanBuildMaceNormal += snapshot.maceNormal();
            scanBuildMaceEnchanted += snapshot.maceEnchanted();
            mergeCounts(scanBuildSpearTotal, snapshot.spearTotal());
            mergeCounts(scanBuildSpearEnchanted, snapshot.spearEnchanted());
            // Storing the snapshot lets later inventory events compute their delta against what
            // the scan saw.
            containerSnapshots.put(inventory, snapshot);
        }
        // A chunk that was loaded only for this step is asked to unload again, so the scan does
        // not keep chunks loaded.
        if (!wasLoaded) world.unloadChunkRequest(cx, cz);
        // Advances Z first, then X: with bounds 0 to 1 on both axes the order is (0,0), (0,1),
        // (1,0), (1,1), after which the world index moves on.
        scanChunkZ++;
        if (scanChunkZ > scanMaxChunkZ) {
            scanChunkZ = scanMinChunkZ;
            scanChunkX++;
        }
        if (scanChunkX > scanMaxChunkX) {
            scanChunkX = scanMinChunkX;
            scanChunkZ = scanMinChunkZ;
            scanWorldIndex++;
        }
    }

    /**
     * Replaces the cached container totals wholesale with the pass result, so deltas applied since
     * the previous commit are dropped, then stamps the completion time and re-evaluates the
     * netherite lock.
     */
    private void commitScanBuildToCache() {
        cachedContainerMaceNormal = scanBuildMaceNormal;
        cachedContainerMaceEnchanted = scanBuildMaceEnchanted;
        cachedContainerSpearTotal.clear();
        cachedContainerSpearTotal.putAll(scanBuildSpearTotal);
        cachedContainerSpearEnchanted.clear();
        cachedContainerSpearEnchanted.putAll(scanBuildSpearEnchanted);
        lastScanCompletedAtMillis = System.currentTimeMillis();
        refreshFirstNetheriteSpearState();
    }

    /**
     * Counts netherite spears through countGlobalSpearAmount, which uses cached container totals
     * rather than a live container walk. The depletion broadcast runs before the config checks, so
     * it is sent even when the lock feature is off; the lock is cleared only when the lock is
     * enabled, currently set, and zero netherite spears are counted.
     */
    private void refreshFirstNetheriteSpearState() {
        int netheriteSpears = countGlobalSpearAmount("minecraft:netherite_spear", false, null);
        int maceNormal = countGlobalMaceAmount(false, null);
        int maceEnchanted = countGlobalMaceAmount(true, null);
        broadcastUniqueDepletedMessagesIfNeeded(netheriteSpears, maceNormal, maceEnchanted);
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true)) return;
        if (!plugin.isFirstNetheriteSpearCrafted()) return;
        if (netheriteSpears > 0) return;
        clearFirstNetheriteSpearLock();
    }

    /**
     * Same decision as refreshFirstNetheriteSpearState, but the netherite count comes from
     * countImmediateNetheriteSpears, which walks loaded containers and entities live; mace counts
     * still come from the global counters.
     */
    private void refreshFirstNetheriteSpearStateImmediate() {
        int netheriteSpears = countImmediateNetheriteSpears();
        int maceNormal = countGlobalMaceAmount(false, null);
        int maceEnchanted = countGlobalMaceAmount(true, null);
        broadcastUniqueDepletedMessagesIfNeeded(netheriteSpears, maceNormal, maceEnchanted);
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true)) return;
        if (!plugin.isFirstNetheriteSpearCrafted()) return;
        if (netheriteSpears > 0) return;
        clearFirstNetheriteSpearLock();
    }

    /**
     * Calls the setter only when the flag is set, so an already-cleared lock is left alone.
     */
    private void clearFirstNetheriteSpearLock() {
        if (!plugin.isFirstNetheriteSpearCrafted()) return;
        plugin.setFirstNetheriteSpearCrafted(false);
    }

    /**
     * Broadcasts only on a drop from a positive count to zero: 1 to 0 broadcasts, 0 to 0 and -1 to
     * 0 do not. The last-known values are then overwritten with the current counts.
     */
    private void broadcastUniqueDepletedMessagesIfNeeded(int netheriteSpears, int maceNormal, int maceEnchanted) {
        if (lastKnownNetheriteSpears > 0 && netheriteSpears <= 0) broadcastNetheriteSpearDestroyedMessage();
        lastKnownNetheriteSpears = netheriteSpears;
        lastKnownMaceNormal = maceNormal;
        lastKnownMaceEnchanted = maceEnchanted;
    }

    private void broadcastMaceDestroyedMessage(boolean enchanted) {
        if (enchanted) {
            Bukkit.broadcast(Component.text(plugin.tr("unique.destroy.mace-enchanted"), NamedTextColor.GREEN));
        } else {
            Bukkit.broadcast(Component.text(plugin.tr("unique.destroy.mace-normal"), NamedTextColor.GREEN));
        }
    }

    /**
     * Null, air or non-spear stacks are ignored; a netherite spear goes through the deduplicated
     * netherite message, and other spears pick a message by whether they carry any enchantment.
     */
    private void broadcastSpearDestroyedMessage(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR || !isSpear(stack)) return;
        if (isNetheriteSpear(stack)) {
            broadcastNetheriteSpearDestroyedMessage();
            return;
        }
        if (!stack.getEnchantments().isEmpty()) {
            Bukkit.broadcast(Component.text(plugin.tr("unique.destroy.spear-enchanted"), NamedTextColor.GREEN));
        } else {
            Bukkit.broadcast(Component.text(plugin.tr("unique.destroy.spear-normal"), NamedTextColor.GREEN));
        }
    }

    /**
     * Global deduplication across all sources: broadcasts at 1000 ms and 3000 ms send only the
     * first (2000 < 2500), while one at 3600 ms is sent.
     */
    private void broadcastNetheriteSpearDestroyedMessage() {
        long now = System.currentTimeMillis();
        if (now - lastNetheriteSpearDestroyMessageAtMillis < DESTROY_MESSAGE_DEDUP_MS) return;
        lastNetheriteSpearDestroyMessageAtMillis = now;
        Bukkit.broadcast(Component.text(plugin.tr("unique.destroy.netherite-spear"), NamedTextColor.GREEN));
    }

    /**
     * Sends the message in red and plays the villager refusal sound at the player's position.
     */
    private void sendEnchantBlockedFeedback(Player player, String message) {
        player.sendMessage(Component.text(message, NamedTextColor.RED));
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
    }

    private String spearConflictMessage() {
        return plugin.tr("unique.conflict.spear");
    }

    private String maceConflictMessage() {
        return plugin.tr("unique.conflict.mace");
    }

    private String enchantedMaceConflictMessage() {
        return plugin.tr("unique.conflict.mace-enchanted");
    }

    /**
     * Allows at most one warning per player per second, since prepare-enchant events can fire
     * repeatedly for the same item: warnings at 0, 400 and 1100 ms send the first and third.
     */
    private void sendEnchantBlockedFeedbackThrottled(Player player, String message) {
        long now = System.currentTimeMillis();
        Long last = recentEnchantWarns.get(player.getUniqueId());
        if (last != null && now - last < 1000L) return;
        recentEnchantWarns.put(player.getUniqueId(), now);
        sendEnchantBlockedFeedback(player, message);
    }

    /**
     * Nulls each slot of the array returned by getOffers in place; null event or null array does
     * nothing.
     */
    private void clearEnchantOffers(PrepareItemEnchantEvent event) {
        if (event == null || event.getOffers() == null) return;
        for (int i = 0; i < event.getOffers().length; i++) event.getOffers()[i] = null;
    }

    /**
     * Sums netherite spears from online players' whole inventories and live ender chests, cached
     * ender-chest counts of offline players, block containers in loaded chunks, dropped item
     * entities and items held by other entities. Only top-level stacks are looked at here, while
     * the cached ender-chest counts also include shulker and bundle contents.
     */
    private int countImmediateNetheriteSpears() {
        String target = "minecraft:netherite_spear";
        int count = 0;
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.add(player.getUniqueId());
            count += countNetheriteInInventory(player.getInventory(), target);
            count += countNetheriteInInventory(player.getEnderChest(), target);
        }
        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            // A cached entry for an online player is skipped because that player's live ender
            // chest is already counted above.
            if (online.contains(entry.getKey())) continue;
            count += entry.getValue().spearTotal().getOrDefault(target, 0);
        }
        for (World world : Bukkit.getWorlds()) {
            for (Chunk loaded : world.getLoadedChunks()) {
                for (BlockState state : loaded.getTileEntities()) {
                    if (!(state instanceof InventoryHolder holder)) continue;
                    if (!shouldCountContainerBlock(state.getType().name())) continue;
                    Inventory inv = blockInventory(holder);
                    if (inv == null) continue;
                    count += countNetheriteInInventory(inv, target);
                }
            }
            for (Entity entity : world.getEntities()) {
                // Dropped items are counted from their own stack and skip the entity-item scan;
                // other entities are counted without the entity-type filter used by the global
                // counters.
                if (entity instanceof Item dropped) {
                    ItemStack item = dropped.getItemStack();
                    if (isSpear(item) && target.equals(normalizeMaterialId(item))) count += item.getAmount();
                    continue;
                }
                for (ItemStack item : getTrackedEntityItems(entity)) {
                    if (item == null || item.getType() == Material.AIR) continue;
                    if (!isSpear(item)) continue;
                    if (!target.equals(normalizeMaterialId(item))) continue;
                    count += item.getAmount();
                }
            }
        }
        return count;
    }

    /**
     * Counts only top-level stacks whose normalized id equals materialId; a null inventory counts
     * as zero.
     */
    private int countNetheriteInInventory(Inventory inventory, String materialId) {
        if (inventory == null) return 0;
        int count = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (!isSpear(stack)) continue;
            if (!materialId.equals(normalizeMaterialId(stack))) continue;
            count += stack.getAmount();
        }
        return count;
    }

    /**
     * Rebuilds the cache from the file; a missing file or missing players section leaves it empty.
     * Negative stored counts are clamped to zero and material keys are lowercased so they match
     * normalizeMaterialId ids.
     */
    public void loadOfflineEnderCache() {
        offlineEnderCache.clear();
        if (!offlineEnderCacheFile.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(offlineEnderCacheFile);
        if (!yaml.isConfigurationSection("players")) return;
        for (String key : yaml.getConfigurationSection("players").getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                String base = "players." + key;
                int maceNormal = Math.max(0, yaml.getInt(base + ".mace.normal", 0));
                int maceEnch = Math.max(0, yaml.getInt(base + ".mace.enchanted", 0));
                Map<String, Integer> spearTotal = new HashMap<>();
                Map<String, Integer> spearEnch = new HashMap<>();
                if (yaml.isConfigurationSection(base + ".spear.total")) {
                    for (String mat : yaml.getConfigurationSection(base + ".spear.total").getKeys(false)) {
                        spearTotal.put(mat.toLowerCase(Locale.ROOT), Math.max(0, yaml.getInt(base + ".spear.total." + mat, 0)));
                    }
                }
                if (yaml.isConfigurationSection(base + ".spear.enchanted")) {
                    for (String mat : yaml.getConfigurationSection(base + ".spear.enchanted").getKeys(false)) {
                        spearEnch.put(mat.toLowerCase(Locale.ROOT), Math.max(0, yaml.getInt(base + ".spear.enchanted." + mat, 0)));
                    }
                }
                offlineEnderCache.put(uuid, new CachedEnderCounts(maceNormal, maceEnch, spearTotal, spearEnch));
            } catch (IllegalArgumentException ignored) {
                // Keys that are not UUIDs are skipped.
            }
        }
    }

    /**
     * Writes every cache entry to a fresh YAML document and replaces the file; the data folder is
     * created if missing, and a write failure is logged while the in-memory cache is kept.
     */
    public void saveOfflineEnderCache() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            String base = "players." + entry.getKey();
            CachedEnderCounts cached = entry.getValue();
            yaml.set(base + ".mace.normal", cached.maceNormal());
            yaml.set(base + ".mace.enchanted", cached.maceEnchanted());
            for (Map.Entry<String, Integer> spearEntry : cached.spearTotal().entrySet()) {
                yaml.set(base + ".spear.total." + spearEntry.getKey(), spearEntry.getValue());
            }
            for (Map.Entry<String, Integer> spearEntry : cached.spearEnchanted().entrySet()) {
                yaml.set(base + ".spear.enchanted." + spearEntry.getKey(), spearEntry.getValue());
            }
        }
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            yaml.save(offlineEnderCacheFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed saving offline ender chest cache", e);
        }
    }

    /**
     * The joining player's cached entry is dropped; while online, their ender chest is counted
     * live.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        offlineEnderCache.remove(event.getPlayer().getUniqueId());
    }

    /**
     * The ender chest is cached first so the leaving player's items are still counted once
     * offline, then netherite spears are recounted.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cacheOfflineEnderChest(event.getPlayer());
        refreshFirstNetheriteSpearStateImmediate();
    }

    /**
     * Overwrites the cache entry of every online player, so the saved file also holds current
     * counts for players still online.
     */
    public void snapshotAllOnlineEnderChestsToCache() {
        for (Player online : Bukkit.getOnlinePlayers()) cacheOfflineEnderChest(online);
    }

    /**
     * Checks the player's storage slots and off hand, but not armor slots; bypassing players are
     * skipped. Maces blocked in combat are zeroed. When trim-excess-inventory is on (default
     * false), stacks past the running per-category limit are cut down; when off, the counts only
     * accumulate and no stack is trimmed. Changed stacks are resent to the client by
     * updateInventory.
     */
    public void enforcePlayerInventoryRules(Player player) {
        if (player == null || plugin.canBypass(player)) return;
        PlayerInventory inv = player.getInventory();
        List<ItemStack> all = new ArrayList<>();
        for (ItemStack stack : inv.getStorageContents()) all.add(stack);
        all.add(inv.getItemInOffHand());
        int maceNormal = 0;
        int maceEnch = 0;
        Map<String, Integer> spearMaterialCounts = new HashMap<>();
        int maxMaceNormal = Math.max(0, plugin.getConfig().getInt("restrictions.unique.mace.max-normal", 1));
        int maxMaceEnch = Math.max(0, plugin.getConfig().getInt("restrictions.unique.mace.max-enchanted", 1));
        int maxSpearEnch = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
        boolean uniqueMace = plugin.getConfig().getBoolean("restrictions.unique.mace.enabled", true);
        boolean uniqueSpear = plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true);
        boolean onlyNetheriteSpear = isOnlyNetheriteRestrictionActiveNow();
        boolean trimExcess = plugin.getConfig().getBoolean("restrictions.unique.trim-excess-inventory", false);

        // Counts accumulate in slot order, so with trimming on, the later stacks in the scan order
        // are the ones reduced.
        for (ItemStack item : all) {
            if (item == null || item.getType() == Material.AIR) continue;
            boolean blocked = false;
            if (isMace(item)) {
                boolean ench = !item.getEnchantments().isEmpty();
                // The combat block wins over unique counting, and the blocked flag keeps the spear
                // branch from acting on a zeroed stack.
                if (isMaceBlockedInCombat(player, ench)) {
                    item.setAmount(0);
                    blocked = true;
                } else if (uniqueMace) {
                    if (!ench) {
                        maceNormal += item.getAmount();
                        // Trimming example with max-normal 1: a first mace stack of 1 makes the
                        // total 1; a second stack of 1 makes it 2, remove = 1, newAmount = 0, and
                        // the total returns to 1.
                        if (trimExcess && maceNormal > maxMaceNormal) {
                            int remove = maceNormal - maxMaceNormal;
                            int newAmount = Math.max(0, item.getAmount() - remove);
                            maceNormal -= (item.getAmount() - newAmount);
                            item.setAmount(newAmount);
                        }
                    } else {
                        maceEnch += item.getAmount();
                        if (trimExcess && maceEnch > maxMaceEnch) {
                            int remove = maceEnch - maxMaceEnch;
                            int newAmount = Math.max(0, item.getAmount() - remove);
                            maceEnch -= (item.getAmount() - newAmount);
                            item.setAmount(newAmount);
                        }
                    }
                }
            }
            if (isSpear(item)) {
                boolean ench = !item.getEnchantments().isEmpty();
                // Under the only-netherite rule a disallowed spear is zeroed and skips every limit
                // check.
                if (!blocked && onlyNetheriteSpear && !isAllowedSpear(item)) {
                    item.setAmount(0);
                    continue;
                }
                if (!blocked && uniqueSpear) {
                    // A configured per-material limit counts all spears of that material,
                    // enchanted or not, under the plain material id.
                    int perMaterialLimit = getSpearMaterialLimit(item);
                    if (perMaterialLimit >= 0) {
                        String key = normalizeMaterialId(item);
                        int current = spearMaterialCounts.getOrDefault(key, 0);
                        int after = current + item.getAmount();
                        if (trimExcess && after > perMaterialLimit) {
                            int remove = after - perMaterialLimit;
                            int newAmount = Math.max(0, item.getAmount() - remove);
                            spearMaterialCounts.put(key, current + newAmount);
                            item.setAmount(newAmount);
                        } else {
                            spearMaterialCounts.put(key, after);
                        }
                    } else if (ench && isAllowedSpear(item)) {
                        int enchLimit = getSpearEnchantedMaterialLimit(item, maxSpearEnch);
                        String key = "__enchanted__" + normalizeMaterialId(item);
                        int current = spearMaterialCounts.getOrDefault(key, 0);
                        int after = current + item.getAmount();
                        if (trimExcess && after > enchLimit) {
                            int remove = after - enchLimit;
                            int newAmount = Math.max(0, item.getAmount() - remove);
                            spearMaterialCounts.put(key, current + newAmount);
                            item.setAmount(newAmount);
                        } else {
                            spearMaterialCounts.put(key, after);
                        }
                    }

                }
            }
        }
        player.updateInventory();
    }

    /**
     * Matches by enum name rather than a Material constant.
     */
    public boolean isMace(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        return "MACE".equals(item.getType().name());
    }

    /**
     * Any material whose enum name contains SPEAR qualifies, so every spear tier is treated as a
     * spear.
     */
    public boolean isSpear(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        String name = item.getType().name();
        return name.contains("SPEAR");
    }

    public boolean isNetheriteSpear(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        return "NETHERITE_SPEAR".equals(item.getType().name());
    }

    /**
     * When npc-removal is enabled, cancels the spawn of every non-player entity; HIGHEST priority
     * makes this run after lower-priority handlers, and already-cancelled spawns are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (!plugin.getConfig().getBoolean("npc-removal.enabled", false)) return;
        if (event.getEntityType() != EntityType.PLAYER) event.setCancelled(true);
    }

    /**
     * Changing the held slot re-runs the full inventory enforcement for that player.
     */
    @EventHandler(ignoreCancelled = true)
    public void onItemHeld(PlayerItemHeldEvent event) {
        enforcePlayerInventoryRules(event.getPlayer());
    }

    /**
     * The dropped item entity is removed, destroying the item, when it is a disallowed spear under
     * the only-netherite rule, a mace blocked in combat, or a spear whose stack plus the player's
     * current holdings would exceed the unique limit. Only the spear cases are followed by a
     * netherite recount, and a disallowed spear returns before the other checks.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (plugin.canBypass(player)) return;
        ItemStack item = event.getItemDrop().getItemStack();
        if (isSpear(item) && isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
            event.getItemDrop().remove();
            return;
        }
        if (isMace(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (isMaceBlockedInCombat(player, ench)) {
                event.getItemDrop().remove();
            }
        }
        if (isSpear(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (uniqueSpearPickupWouldExceed(player, item, ench)) {
                event.getItemDrop().remove();
                refreshFirstNetheriteSpearStateImmediate();
            }
        }
    }

    /**
     * A forbidden pickup is cancelled and the item entity removed, so the item is destroyed rather
     * than left on the ground. An allowed pickup schedules enforcement for the next tick, after
     * the item has entered the inventory.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (plugin.canBypass(player)) return;
        ItemStack item = event.getItem().getItemStack();
        if (isSpear(item) && isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
            event.setCancelled(true);
            event.getItem().remove();
            refreshFirstNetheriteSpearStateImmediate();
            return;
        }
        if (isMace(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (isMaceBlockedInCombat(player, ench)) {
                event.setCancelled(true);
                event.getItem().remove();
                return;
            }
        }
        if (isSpear(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (uniqueSpearPickupWouldExceed(player, item, ench)) {
                event.setCancelled(true);
                event.getItem().remove();
                refreshFirstNetheriteSpearStateImmediate();
                return;
            }
        }
        Bukkit.getScheduler().runTask(plugin, () -> enforcePlayerInventoryRules(player));
    }

    /**
     * Anvil results are checked at raw slot 2, the anvil's output slot in the view: an enchanted
     * mace or spear result that conflicts with global limits is refused before it can be taken.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInvClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (plugin.canBypass(player)) return;
        if (event.getView().getTopInventory() != null
                && event.getView().getTopInventory().getType() == InventoryType.ANVIL
                && event.getRawSlot() == 2) {
            ItemStack result = event.getCurrentItem();
            if (result != null && isMace(result) && !result.getEnchantments().isEmpty() && isGlobalMaceConflict(null, result, true)) {
                event.setCancelled(true);
                sendEnchantBlockedFeedback(player, enchantedMaceConflictMessage());
                return;
            }
            if (result != null && isSpear(result) && !result.getEnchantments().isEmpty()
                    && (isGlobalSpearConflict(null, result, true) || wouldExceedEnchantedSpearLimitAfterAnvil(result))) {
                event.setCancelled(true);
                sendEnchantBlockedFeedback(player, spearConflictMessage());
                return;
            }
        }
        ItemStack current = event.getCurrentItem();
        // A forbidden non-spear item is zeroed in place, while a forbidden spear only has the
        // click cancelled and a message shown. Enforcement and both container snapshots still run
        // on the next tick before returning.
        if (current != null && shouldHardRemove(player, current)) {
            event.setCancelled(true);
            if (!isSpear(current)) current.setAmount(0);
            else player.sendActionBar(Component.text(plugin.tr("restriction.spear-not-allowed"), NamedTextColor.RED));
            Bukkit.getScheduler().runTask(plugin, () -> enforcePlayerInventoryRules(player));
            scheduleContainerSnapshot(event.getInventory());
            scheduleContainerSnapshot(event.getView().getTopInventory());
            return;
        }
        Inventory inv = event.getInventory();
        InventoryHolder holder = inv.getHolder();
        if (holder instanceof Villager || inv instanceof MerchantInventory) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && shouldHardRemove(player, clicked)) {
                event.setCancelled(true);
                if (!isSpear(clicked)) clicked.setAmount(0);
                else player.sendActionBar(Component.text(plugin.tr("restriction.spear-not-allowed"), NamedTextColor.RED));
            }
        }
        // Every click that reaches here schedules enforcement and snapshots both the event
        // inventory and the top inventory, so container deltas follow any item movement.
        Bukkit.getScheduler().runTask(plugin, () -> enforcePlayerInventoryRules(player));
        scheduleContainerSnapshot(event.getInventory());
        scheduleContainerSnapshot(event.getView().getTopInventory());
    }

    /**
     * If any stack the drag would place is forbidden, the whole drag is cancelled and no snapshots
     * are scheduled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInvDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (plugin.canBypass(player)) return;
        for (ItemStack stack : event.getNewItems().values()) {
            if (stack != null && shouldHardRemove(player, stack)) {
                event.setCancelled(true);
                return;
            }
        }
        Bukkit.getScheduler().runTask(plugin, () -> enforcePlayerInventoryRules(player));
        scheduleContainerSnapshot(event.getInventory());
        scheduleContainerSnapshot(event.getView().getTopInventory());
    }

    /**
     * Both sides are re-snapshotted on the next tick, after the transfer has happened.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        scheduleContainerSnapshot(event.getSource());
        scheduleContainerSnapshot(event.getDestination());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClose(InventoryCloseEvent event) {
        scheduleContainerSnapshot(event.getInventory());
    }

    /**
     * Clearing the result hides the output before the player can craft it. A null actor turns off
     * the combat rule in shouldHardRemove and makes the global count include every player.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        ItemStack result = event.getInventory().getResult();
        if (result == null) return;
        if (isMace(result) && isGlobalMaceConflict(null, result, false)) { event.getInventory().setResult(null); return; }
        if (isSpear(result) && isGlobalSpearConflict(null, result, false)) { event.getInventory().setResult(null); return; }
        if (shouldHardRemove(null, result)) event.getInventory().setResult(null);
    }

    /**
     * Same checks as crafting, applied to the smithing table output.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPrepareSmith(PrepareSmithingEvent event) {
        ItemStack result = event.getResult();
        if (result == null) return;
        if (isMace(result) && isGlobalMaceConflict(null, result, false)) { event.setResult(null); return; }
        if (isSpear(result) && isGlobalSpearConflict(null, result, false)) { event.setResult(null); return; }
        if (shouldHardRemove(null, result)) event.setResult(null);
    }

    /**
     * The mace check passes a null actor, so the enchanter's own maces are part of the global
     * count; the spear check passes the player, so the global count leaves out that player and
     * wouldExceedEnchantedSpearLimitAfterEnchant counts their held enchanted spears separately.
     * Each refusal also empties the offers and sends a throttled warning.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPrepareEnchant(PrepareItemEnchantEvent event) {
        if (!(event.getEnchanter() instanceof Player player)) return;
        if (plugin.canBypass(player)) return;
        ItemStack item = event.getItem();
        if (isMace(item) && isGlobalMaceConflict(null, item, true)) {
            event.setCancelled(true);
            clearEnchantOffers(event);
            sendEnchantBlockedFeedbackThrottled(player, enchantedMaceConflictMessage());
            return;
        }
        if (!isSpear(item)) return;
        if (isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
            event.setCancelled(true);
            clearEnchantOffers(event);
            sendEnchantBlockedFeedbackThrottled(player, spearConflictMessage());
            return;
        }
        if (isGlobalSpearConflict(player, item, true) || wouldExceedEnchantedSpearLimitAfterEnchant(player, item)) {
            event.setCancelled(true);
            clearEnchantOffers(event);
            sendEnchantBlockedFeedbackThrottled(player, spearConflictMessage());
        }
    }

    /**
     * Final check when an enchantment is actually applied, mirroring onPrepareEnchant; the
     * only-netherite refusal here cancels without a message, and other refusals send an
     * unthrottled warning.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        if (!(event.getEnchanter() instanceof Player player)) return;
        if (plugin.canBypass(player)) return;
        ItemStack item = event.getItem();
        if (isMace(item) && isGlobalMaceConflict(null, item, true)) {
            event.setCancelled(true);
            sendEnchantBlockedFeedback(player, enchantedMaceConflictMessage());
            return;
        }
        if (!isSpear(item)) return;
        if (isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
            event.setCancelled(true);
            return;
        }
        if (isGlobalSpearConflict(player, item, true) || wouldExceedEnchantedSpearLimitAfterEnchant(player, item)) {
            event.setCancelled(true);
            sendEnchantBlockedFeedback(player, spearConflictMessage());
        }
    }

    /**
     * After the mace and spear conflict checks and the hard-removal check pass, a netherite spear
     * result sets the first-netherite flag.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (plugin.canBypass(player)) return;
        ItemStack result = event.getCurrentItem();
        if (result != null && isMace(result) && isGlobalMaceConflict(null, result, false)) {
            event.setCancelled(true);
            player.sendMessage(Component.text(maceConflictMessage(), NamedTextColor.RED));
            return;
        }
        if (result != null && isSpear(result) && isGlobalSpearConflict(null, result, false)) {
            event.setCancelled(true);
            player.sendMessage(Component.text(spearConflictMessage(), NamedTextColor.RED));
            return;
        }
        if (result != null && shouldHardRemove(player, result)) {
            event.setCancelled(true);
            return;
        }
        if (!event.isCancelled()) markFirstNetheriteSpearCraftedIfNeeded(result);
    }

    /**
     * Unlike onCraft, this handler has no bypass check, and it has no hard-removal check either.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSmith(SmithItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack result = event.getCurrentItem();
        if (result == null) return;
        if (isMace(result) && isGlobalMaceConflict(null, result, false)) {
            event.setCancelled(true);
            player.sendMessage(Component.text(maceConflictMessage(), NamedTextColor.RED));
            return;
        }
        if (isSpear(result) && isGlobalSpearConflict(null, result, false)) {
            event.setCancelled(true);
            player.sendMessage(Component.text(spearConflictMessage(), NamedTextColor.RED));
            return;
        }
        if (!event.isCancelled()) markFirstNetheriteSpearCraftedIfNeeded(result);
    }

    /**
     * Removes every generated loot stack that shouldHardRemove rejects for a null actor, so the
     * combat rule does not apply, then recounts netherite spears.
     */
    @EventHandler(ignoreCancelled = true)
    public void onLootGenerate(LootGenerateEvent event) {
        List<ItemStack> loot = event.getLoot();
        Iterator<ItemStack> iterator = loot.iterator();
        while (iterator.hasNext()) {
            ItemStack item = iterator.next();
            if (item == null) continue;
            if (shouldHardRemove(null, item)) iterator.remove();
        }
        refreshFirstNetheriteSpearStateImmediate();
    }

    /**
     * The recount runs when the explosion event fires.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        refreshFirstNetheriteSpearStateImmediate();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        refreshFirstNetheriteSpearStateImmediate();
    }

    /**
     * Announces each despawning mace or spear once per entity within the dedup window. The recount
     * is deferred to the next tick so it runs after the despawn.
     */
    @EventHandler(ignoreCancelled = true)
    public void onItemDespawn(ItemDespawnEvent event) {
        ItemStack stack = event.getEntity().getItemStack();
        if (shouldAnnounceDestroyForEntity(event.getEntity().getUniqueId())) {
            if (isMace(stack)) broadcastMaceDestroyedMessage(!stack.getEnchantments().isEmpty());
            else if (isSpear(stack)) broadcastSpearDestroyedMessage(stack);
        }
        if (isSpear(stack) || isMace(stack)) {
            Bukkit.getScheduler().runTask(plugin, this::refreshFirstNetheriteSpearStateImmediate);
        }
    }

    /**
     * When a dropped mace or spear is damaged, a clone of its stack is kept and one tick later the
     * entity is checked again: if it is no longer valid or is dead, the item counts as destroyed,
     * a deduplicated message is broadcast and netherite spears are recounted. A surviving item
     * produces nothing.
     */
    @EventHandler(ignoreCancelled = true)
    public void onItemDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Item dropped)) return;
        // The clone keeps the stack readable after the entity has been removed.
        final ItemStack snapshot = dropped.getItemStack() == null ? null : dropped.getItemStack().clone();
        if (!isSpear(snapshot) && !isMace(snapshot)) return;
        final UUID id = dropped.getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (dropped.isValid() && !dropped.isDead()) return;
            if (shouldAnnounceDestroyForEntity(id)) {
                if (isMace(snapshot)) broadcastMaceDestroyedMessage(!snapshot.getEnchantments().isEmpty());
                else if (isSpear(snapshot)) broadcastSpearDestroyedMessage(snapshot);
            }
            refreshFirstNetheriteSpearStateImmediate();
        }, 1L);
    }

    /**
     * If any viewer is a bypassing player, no check is made for anyone viewing this anvil. An
     * enchanted mace or spear result is cleared when it conflicts globally or, for spears, when
     * the global enchanted count already reaches the enchanted limit.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        for (HumanEntity viewer : event.getViewers()) {
            if (viewer instanceof Player player && plugin.canBypass(player)) return;
        }
        ItemStack result = event.getResult();
        if (result == null) return;
        if (isMace(result) && !result.getEnchantments().isEmpty() && isGlobalMaceConflict(null, result, true)) {
            event.setResult(null);
            return;
        }
        if (isSpear(result) && !result.getEnchantments().isEmpty()
                && (isGlobalSpearConflict(null, result, true) || wouldExceedEnchantedSpearLimitAfterAnvil(result))) {
            event.setResult(null);
        }
    }

    /**
     * Drops entries older than the window on each call, keeping the map limited to recent ids, and
     * returns true at most once per id within any 2500 ms window.
     */
    private boolean shouldAnnounceDestroyForEntity(UUID itemEntityId) {
        long now = System.currentTimeMillis();
        recentDestroyAnnouncements.entrySet().removeIf(e -> now - e.getValue() > DESTROY_MESSAGE_DEDUP_MS);
        Long last = recentDestroyAnnouncements.get(itemEntityId);
        if (last != null && now - last < DESTROY_MESSAGE_DEDUP_MS) return false;
        recentDestroyAnnouncements.put(itemEntityId, now);
        return true;
    }

    /**
     * Judges a single stack on its own amount, not the actor's holdings: a null actor skips the
     * combat rule; a spear is rejected when disallowed under the only-netherite rule, when its
     * amount exceeds its per-material limit, or, without such a limit, when an enchanted allowed
     * spear stack exceeds max-enchanted. Example: material limit 1 with a stack of 2 gives true.
     */
    private boolean shouldHardRemove(Player actor, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        if (isMace(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (isMaceBlockedInCombat(actor, ench)) return true;
        }
        if (isSpear(item)) {
            if (isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) return true;
            int perMaterialLimit = getSpearMaterialLimit(item);
            if (perMaterialLimit >= 0) return item.getAmount() > perMaterialLimit;
            if (!item.getEnchantments().isEmpty() && isAllowedSpear(item)) {
                int maxSpearEnch = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
                return item.getAmount() > maxSpearEnch;
            }
        }
        return false;
    }

    /**
     * A null player or one not in combat is not blocked; otherwise the matching config flag
     * decides, defaulting to false.
     */
    private boolean isMaceBlockedInCombat(Player player, boolean enchanted) {
        if (player == null) return false;
        if (!plugin.isInCombat(player.getUniqueId())) return false;
        if (enchanted) return plugin.getConfig().getBoolean("restrictions.block.mace-enchanted", false);
        return plugin.getConfig().getBoolean("restrictions.block.mace-normal", false);
    }

    /**
     * For an enchanted allowed spear, a per-material limit compares against all of that material
     * the player holds, otherwise the enchanted limit compares against held enchanted spears. For
     * any other spear only a per-material limit applies; without one the result is false. Example:
     * limit 1, one held, picking up one gives 1 + 1 > 1, true.
     */
    private boolean uniqueSpearPickupWouldExceed(Player player, ItemStack item, boolean enchanted) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true)) return false;
        if (enchanted && isAllowedSpear(item)) {
            int perMaterialLimit = getSpearMaterialLimit(item);
            if (perMaterialLimit >= 0) {
                int currentAny = countSpearMaterial(player, item, false);
                return currentAny + item.getAmount() > perMaterialLimit;
            }
            int maxSpearEnch = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
            int enchLimit = getSpearEnchantedMaterialLimit(item, maxSpearEnch);
            int current = countSpearMaterial(player, item, true);
            return current + item.getAmount() > enchLimit;
        }
        int perMaterialLimit = getSpearMaterialLimit(item);
        if (perMaterialLimit < 0) return false;
        int currentAny = countSpearMaterial(player, item, false);
        return currentAny + item.getAmount() > perMaterialLimit;
    }

    /**
     * Counts storage slots and off hand only, not armor or ender chest, matching by normalized
     * material id.
     */
    private int countSpearMaterial(Player player, ItemStack baseItem, boolean enchantedOnly) {
        int current = 0;
        String materialId = normalizeMaterialId(baseItem);
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (!isSpear(stack)) continue;
            if (!normalizeMaterialId(stack).equals(materialId)) continue;
            if (enchantedOnly && stack.getEnchantments().isEmpty()) continue;
            current += stack.getAmount();
        }
        ItemStack off = player.getInventory().getItemInOffHand();
        if (off != null && off.getType() != Material.AIR && isSpear(off) && normalizeMaterialId(off).equals(materialId)) {
            if (enchantedOnly && off.getEnchantments().isEmpty()) return current;
            current += off.getAmount();
        }
        return current;
    }

    /**
     * Returns -1 when no per-material limit is set, which callers treat as no limit; a set
     * negative value becomes 0. The path contains the full id, such as
     * "restrictions.unique.spear.material-limits.minecraft:iron_spear".
     */
    private int getSpearMaterialLimit(ItemStack item) {
        String key = normalizeMaterialId(item);
        String path = "restrictions.unique.spear.material-limits." + key;
        if (plugin.getConfig().isSet(path)) return Math.max(0, plugin.getConfig().getInt(path, 0));
        return -1;
    }

    /**
     * Same lookup under enchanted-material-limits, falling back to the given default, clamped to
     * zero or more.
     */
    private int getSpearEnchantedMaterialLimit(ItemStack item, int fallback) {
        String key = normalizeMaterialId(item);
        String path = "restrictions.unique.spear.enchanted-material-limits." + key;
        if (plugin.getConfig().isSet(path)) return Math.max(0, plugin.getConfig().getInt(path, 0));
        return Math.max(0, fallback);
    }

    /**
     * Builds "minecraft:" plus the lowercase enum name, so NETHERITE_SPEAR gives
     * "minecraft:netherite_spear"; null or air gives an empty string.
     */
    private String normalizeMaterialId(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "";
        return "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT);
    }

    /**
     * An item that already has enchantments adds nothing, because it is already enchanted; an
     * unenchanted one adds its amount. Example: limit 1, the player holds one enchanted iron spear
     * and enchants a plain one: 1 + 1 > 1, so the enchant is refused.
     */
    private boolean wouldExceedEnchantedSpearLimitAfterEnchant(Player player, ItemStack item) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true)) return false;
        int fallback = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
        int limit = getSpearEnchantedMaterialLimit(item, fallback);
        int current = countSpearMaterial(player, item, true);
        boolean alreadyEnchanted = !item.getEnchantments().isEmpty();
        int incoming = alreadyEnchanted ? 0 : item.getAmount();
        return current + incoming > limit;
    }

    /**
     * Uses the global enchanted count with no player excluded and refuses once the count reaches
     * the limit, since the anvil output would add one more: with limit 1 and one enchanted spear
     * of that material already counted, 1 >= 1 refuses.
     */
    private boolean wouldExceedEnchantedSpearLimitAfterAnvil(ItemStack item) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true)) return false;
        int fallback = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
        int limit = getSpearEnchantedMaterialLimit(item, fallback);
        int current = countGlobalSpearAmount(normalizeMaterialId(item), true, null);
        return current >= limit;
    }

    /**
     * Covers only online players' storage slots and off hand; the TreeMaps sort the spear lines by
     * material id, and enchanted spears are also included in the total column.
     */
    public List<String> buildGlobalLimitsDebugLines() {
        Map<String, Integer> spearTotal = new TreeMap<>();
        Map<String, Integer> spearEnchanted = new TreeMap<>();
        int maceNormal = 0;
        int maceEnchanted = 0;

        for (Player online : Bukkit.getOnlinePlayers().stream()
                .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                .toList()) {
            for (ItemStack stack : online.getInventory().getStorageContents()) {
                if (stack == null || stack.getType() == Material.AIR) continue;
                if (isMace(stack)) {
                    if (stack.getEnchantments().isEmpty()) maceNormal += stack.getAmount();
                    else maceEnchanted += stack.getAmount();
                } else if (isSpear(stack)) {
                    String mat = normalizeMaterialId(stack);
                    spearTotal.merge(mat, stack.getAmount(), Integer::sum);
                    if (!stack.getEnchantments().isEmpty()) spearEnchanted.merge(mat, stack.getAmount(), Integer::sum);
                }
            }
            ItemStack off = online.getInventory().getItemInOffHand();
            if (off != null && off.getType() != Material.AIR) {
                if (isMace(off)) {
                    if (off.getEnchantments().isEmpty()) maceNormal += off.getAmount();
                    else maceEnchanted += off.getAmount();
                }
                if (isSpear(off)) {
                    String mat = normalizeMaterialId(off);
                    spearTotal.merge(mat, off.getAmount(), Integer::sum);
                    if (!off.getEnchantments().isEmpty()) spearEnchanted.merge(mat, off.getAmount(), Integer::sum);
                }
            }
        }

        List<String> lines = new ArrayList<>();
        lines.add(plugin.tr("debug.mace-normal-total", Map.of("count", String.valueOf(maceNormal))));
        lines.add(plugin.tr("debug.mace-enchanted-total", Map.of("count", String.valueOf(maceEnchanted))));
        if (spearTotal.isEmpty()) {
            lines.add(plugin.tr("debug.spear-total-none"));
        } else {
            lines.add(plugin.tr("debug.spear-total-heading"));
            for (Map.Entry<String, Integer> entry : spearTotal.entrySet()) {
                int ench = spearEnchanted.getOrDefault(entry.getKey(), 0);
                lines.add(plugin.tr("debug.spear-total-line", Map.of("material", entry.getKey(), "total", String.valueOf(entry.getValue()), "enchanted", String.valueOf(ench))));
            }
        }
        return lines;
    }

    /**
     * Returns true immediately when the lock forbids non-netherite spears or the only-netherite
     * rule rejects the item. A limit of 0 refuses outright. Otherwise the cached container share
     * of the global count is replaced by the larger of cached and live loaded-container counts:
     * global 3 with cached 1 and loaded 2 gives 3 - 1 + 2 = 4. The check is >= because the new
     * item would add one more.
     */
    private boolean isGlobalSpearConflict(Player actor, ItemStack item, boolean enchantedCheck) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true)) return false;
        if (!isSpear(item)) return false;
        if (isNonNetheriteSpearForbiddenAfterFirst(item)) return true;
        if (isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) return true;

        int limit;
        if (enchantedCheck) {
            int fallback = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
            limit = getSpearEnchantedMaterialLimit(item, fallback);
        } else {
            // Without an enchanted check, a per-material limit applies if set, otherwise the
            // enchanted limit is used as the fallback.
            int specific = getSpearMaterialLimit(item);
            if (specific >= 0) limit = specific;
            else {
                int fallback = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
                limit = getSpearEnchantedMaterialLimit(item, fallback);
            }
        }
        if (limit <= 0) return true;
        String mat = normalizeMaterialId(item);
        int globalCount = countGlobalSpearAmount(mat, enchantedCheck, actor == null ? null : actor.getUniqueId());
        int cachedContainerCount = countSpearInConfiguredContainers(mat, enchantedCheck);
        int loadedContainerCount = countSpearInLoadedContainers(mat, enchantedCheck);
        globalCount = globalCount - cachedContainerCount + Math.max(cachedContainerCount, loadedContainerCount);
        return globalCount >= limit;
    }

    /**
     * Same scheme as the spear check, with mace limits max-normal or max-enchanted (default 1
     * each); a limit of 0 refuses every mace of that kind.
     */
    private boolean isGlobalMaceConflict(Player actor, ItemStack item, boolean enchantedCheck) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.mace.enabled", true)) return false;
        if (!isMace(item)) return false;
        int limit = enchantedCheck
                ? Math.max(0, plugin.getConfig().getInt("restrictions.unique.mace.max-enchanted", 1))
                : Math.max(0, plugin.getConfig().getInt("restrictions.unique.mace.max-normal", 1));
        if (limit <= 0) return true;
        int globalCount = countGlobalMaceAmount(enchantedCheck, actor == null ? null : actor.getUniqueId());
        int cachedContainerCount = countMaceInConfiguredContainers(enchantedCheck);
        int loadedContainerCount = countMaceInLoadedContainers(enchantedCheck);
        globalCount = globalCount - cachedContainerCount + Math.max(cachedContainerCount, loadedContainerCount);
        return globalCount >= limit;
    }

    /**
     * Counts storage slots and off hand, matching exactly the requested enchant state, so normal
     * and enchanted maces never overlap.
     */
    private int countMaceForPlayer(Player player, boolean enchantedOnly) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (!isMace(stack)) continue;
            if (enchantedOnly && stack.getEnchantments().isEmpty()) continue;
            if (!enchantedOnly && !stack.getEnchantments().isEmpty()) continue;
            count += stack.getAmount();
        }
        ItemStack off = player.getInventory().getItemInOffHand();
        if (off != null && off.getType() != Material.AIR && isMace(off)) {
            if (enchantedOnly && off.getEnchantments().isEmpty()) return count;
            if (!enchantedOnly && !off.getEnchantments().isEmpty()) return count;
            count += off.getAmount();
        }
        return count;
    }

    /**
     * Adds live inventories and top-level ender-chest stacks of online players, cached ender
     * counts of offline players, cached container totals and tracked entities.
     */
    private int countGlobalMaceAmount(boolean enchantedOnly, UUID excludedPlayer) {
        int count = 0;
        Set<UUID> onlineIds = new HashSet<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            onlineIds.add(online.getUniqueId());
            // The excluded player's inventory and ender chest are skipped. Cached entries are added
            // for offline players only, as online ones are counted live or, when excluded, left out.
            if (excludedPlayer != null && online.getUniqueId().equals(excludedPlayer)) continue;
            count += countMaceForPlayer(online, enchantedOnly);
            for (ItemStack stack : online.getEnderChest().getContents()) {
                if (stack == null || stack.getType() == Material.AIR) continue;
                if (!isMace(stack)) continue;
                if (enchantedOnly && stack.getEnchantments().isEmpty()) continue;
                if (!enchantedOnly && !stack.getEnchantments().isEmpty()) continue;
                count += stack.getAmount();
            }
        }
        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            if (onlineIds.contains(entry.getKey())) continue;
            CachedEnderCounts cached = entry.getValue();
            count += enchantedOnly ? cached.maceEnchanted() : cached.maceNormal();
        }
        count += countMaceInConfiguredContainers(enchantedOnly);
        count += countMaceInTrackedEntities(enchantedOnly);
        return count;
    }

    /**
     * With enchantedOnly false, all spears of the material count, enchanted ones included; maces,
     * by contrast, split normal and enchanted exclusively.
     */
    private int countGlobalSpearAmount(String materialId, boolean enchantedOnly, UUID excludedPlayer) {
        int count = 0;
        Set<UUID> onlineIds = new HashSet<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            onlineIds.add(online.getUniqueId());
            if (excludedPlayer != null && online.getUniqueId().equals(excludedPlayer)) continue;
            count += countSpearMaterialForPlayer(online, materialId, enchantedOnly);
            for (ItemStack stack : online.getEnderChest().getContents()) {
                if (stack == null || stack.getType() == Material.AIR) continue;
                if (!isSpear(stack)) continue;
                if (!normalizeMaterialId(stack).equals(materialId)) continue;
                if (enchantedOnly && stack.getEnchantments().isEmpty()) continue;
                count += stack.getAmount();
            }
        }
        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            if (onlineIds.contains(entry.getKey())) continue;
            CachedEnderCounts cached = entry.getValue();
            count += enchantedOnly
                    ? cached.spearEnchanted().getOrDefault(materialId, 0)
                    : cached.spearTotal().getOrDefault(materialId, 0);
        }
        count += countSpearInConfiguredContainers(materialId, enchantedOnly);
        count += countSpearInTrackedEntities(materialId, enchantedOnly);
        return count;
    }

    private int countMaceInConfiguredContainers(boolean enchantedOnly) {
        return enchantedOnly ? cachedContainerMaceEnchanted : cachedContainerMaceNormal;
    }

    private int countSpearInConfiguredContainers(String materialId, boolean enchantedOnly) {
        return enchantedOnly
                ? cachedContainerSpearEnchanted.getOrDefault(materialId, 0)
                : cachedContainerSpearTotal.getOrDefault(materialId, 0);
    }

    /**
     * Recounts every container in every loaded chunk on each call, including nested shulker and
     * bundle contents, so its cost grows with the number of loaded chunks.
     */
    private int countMaceInLoadedContainers(boolean enchantedOnly) {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof InventoryHolder holder)) continue;
                    if (!shouldCountContainerBlock(state.getType().name())) continue;
                    CounterResult result = countInventoryContents(blockInventory(holder));
                    count += enchantedOnly ? result.maceEnchanted() : result.maceNormal();
                }
            }
        }
        return count;
    }

    private int countSpearInLoadedContainers(String materialId, boolean enchantedOnly) {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof InventoryHolder holder)) continue;
                    if (!shouldCountContainerBlock(state.getType().name())) continue;
                    CounterResult result = countInventoryContents(blockInventory(holder));
                    count += enchantedOnly
                            ? result.spearEnchanted().getOrDefault(materialId, 0)
                            : result.spearTotal().getOrDefault(materialId, 0);
                }
            }
        }
        return count;
    }

    /**
     * Walks every entity in every world; dropped items and entities passing the entity-type filter
     * contribute.
     */
    private int countMaceInTrackedEntities(boolean enchantedOnly) {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                count += countMaceFromEntity(entity, enchantedOnly);
            }
        }
        return count;
    }

    private int countSpearInTrackedEntities(String materialId, boolean enchantedOnly) {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                count += countSpearFromEntity(entity, materialId, enchantedOnly);
            }
        }
        return count;
    }

    private int countSpearMaterialForPlayer(Player player, String materialId, boolean enchantedOnly) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (!isSpear(stack)) continue;
            if (!normalizeMaterialId(stack).equals(materialId)) continue;
            if (enchantedOnly && stack.getEnchantments().isEmpty()) continue;
            count += stack.getAmount();
        }
        ItemStack off = player.getInventory().getItemInOffHand();
        if (off != null && off.getType() != Material.AIR && isSpear(off) && normalizeMaterialId(off).equals(materialId)) {
            if (enchantedOnly && off.getEnchantments().isEmpty()) return count;
            count += off.getAmount();
        }
        return count;
    }

    /**
     * An absent or empty allowed-materials list permits only the netherite spear. Entries are
     * trimmed and uppercased, "*", "ALL" or "ANY" allows every spear, and a "MINECRAFT:" prefix is
     * stripped, so "minecraft:iron_spear" matches IRON_SPEAR.
     */
    public boolean isAllowedSpear(ItemStack item) {
        if (!isSpear(item)) return false;
        String material = item.getType().name().toUpperCase(Locale.ROOT);
        List<String> allowed = plugin.getConfig().getStringList("restrictions.unique.spear.allowed-materials");
        if (allowed == null || allowed.isEmpty()) return "NETHERITE_SPEAR".equals(material);
        for (String allowedName : allowed) {
            if (allowedName == null) continue;
            String normalized = allowedName.trim().toUpperCase(Locale.ROOT);
            if (normalized.equals("*") || normalized.equals("ALL") || normalized.equals("ANY")) return true;
            if (normalized.startsWith("MINECRAFT:")) normalized = normalized.substring("MINECRAFT:".length());
            if (material.equals(normalized)) return true;
        }
        return false;
    }

    /**
     * With only-netherite-allowed off, there is no restriction; with it on and the lock off, the
     * restriction is permanent; with both on, it applies only after the first netherite spear is
     * crafted.
     */
    public boolean isOnlyNetheriteRestrictionActiveNow() {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.only-netherite-allowed", true)) return false;
        boolean lockAfterFirst = plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true);
        if (!lockAfterFirst) return true;
        return plugin.isFirstNetheriteSpearCrafted();
    }

    /**
     * Counts nested shulker and bundle contents too and replaces any earlier entry for the player.
     */
    private void cacheOfflineEnderChest(Player player) {
        if (player == null) return;
        int maceNormal = 0;
        int maceEnch = 0;
        Map<String, Integer> spearTotal = new HashMap<>();
        Map<String, Integer> spearEnch = new HashMap<>();
        for (ItemStack stack : player.getEnderChest().getContents()) {
            CounterResult result = countItemRecursive(stack, 1);
            maceNormal += result.maceNormal();
            maceEnch += result.maceEnchanted();
            mergeCounts(spearTotal, result.spearTotal());
            mergeCounts(spearEnch, result.spearEnchanted());
        }
        offlineEnderCache.put(player.getUniqueId(), new CachedEnderCounts(maceNormal, maceEnch, spearTotal, spearEnch));
    }

    /**
     * spearTotal includes the enchanted spears also listed in spearEnchanted, while the two mace
     * fields are exclusive.
     */
    private record CounterResult(int maceNormal, int maceEnchanted, Map<String, Integer> spearTotal, Map<String, Integer> spearEnchanted) {
    }

    /**
     * The multiplier carries outer stack sizes into nested contents: a stack of 2 shulker boxes
     * each holding 3 maces gives a nested multiplier of 2 and 6 maces. A bundle inside such a
     * shulker multiplies again. A container item is counted only for what it holds, and a zero or
     * negative multiplier yields an empty result.
     */
    private CounterResult countItemRecursive(ItemStack stack, int multiplier) {
        if (stack == null || stack.getType() == Material.AIR || multiplier <= 0)
            return new CounterResult(0, 0, new HashMap<>(), new HashMap<>());
        int maceNormal = 0;
        int maceEnch = 0;
        Map<String, Integer> spearTotal = new HashMap<>();
        Map<String, Integer> spearEnch = new HashMap<>();
        int scaled = stack.getAmount() * multiplier;
        if (isMace(stack)) {
            if (stack.getEnchantments().isEmpty()) maceNormal += scaled;
            else maceEnch += scaled;
        }
        if (isSpear(stack)) {
            String mat = normalizeMaterialId(stack);
            spearTotal.merge(mat, scaled, Integer::sum);
            if (!stack.getEnchantments().isEmpty()) spearEnch.merge(mat, scaled, Integer::sum);
        }
        if (stack.getItemMeta() instanceof BlockStateMeta blockStateMeta && blockStateMeta.getBlockState() instanceof ShulkerBox shulker) {
            int nestedMultiplier = multiplier * stack.getAmount();
            for (ItemStack nested : shulker.getInventory().getContents()) {
                CounterResult child = countItemRecursive(nested, nestedMultiplier);
                maceNormal += child.maceNormal();
                maceEnch += child.maceEnchanted();
                mergeCounts(spearTotal, child.spearTotal());
                mergeCounts(spearEnch, child.spearEnchanted());
            }
        }
        if (stack.getItemMeta() instanceof BundleMeta bundleMeta) {
            int nestedMultiplier = multiplier * stack.getAmount();
            for (ItemStack nested : bundleMeta.getItems()) {
                CounterResult child = countItemRecursive(nested, nestedMultiplier);
                maceNormal += child.maceNormal();
                maceEnch += child.maceEnchanted();
                mergeCounts(spearTotal, child.spearTotal());
                mergeCounts(spearEnch, child.spearEnchanted());
            }
        }
        return new CounterResult(maceNormal, maceEnch, spearTotal, spearEnch);
    }

    /**
     * Sums countItemRecursive over every non-empty slot; a null inventory gives an empty result.
     */
    private CounterResult countInventoryContents(Inventory inventory) {
        if (inventory == null) return new CounterResult(0, 0, new HashMap<>(), new HashMap<>());
        int maceNormal = 0;
        int maceEnch = 0;
        Map<String, Integer> spearTotal = new HashMap<>();
        Map<String, Integer> spearEnch = new HashMap<>();
        for (ItemStack stack : inventory.getContents()) {
            if (stack == null || stack.getType() == Material.AIR) continue;
            CounterResult result = countItemRecursive(stack, 1);
            maceNormal += result.maceNormal();
            maceEnch += result.maceEnchanted();
            mergeCounts(spearTotal, result.spearTotal());
            mergeCounts(spearEnch, result.spearEnchanted());
        }
        return new CounterResult(maceNormal, maceEnch, spearTotal, spearEnch);
    }

    /**
     * Entry by entry, minuend minus subtrahend; results can be zero or negative, and the spear
     * maps start as copies of the minuend's.
     */
    private CounterResult subtractCounters(CounterResult minuend, CounterResult subtrahend) {
        Map<String, Integer> totalDiff = new HashMap<>(minuend.spearTotal());
        for (Map.Entry<String, Integer> entry : subtrahend.spearTotal().entrySet()) {
            totalDiff.merge(entry.getKey(), -entry.getValue(), Integer::sum);
        }
        Map<String, Integer> enchDiff = new HashMap<>(minuend.spearEnchanted());
        for (Map.Entry<String, Integer> entry : subtrahend.spearEnchanted().entrySet()) {
            enchDiff.merge(entry.getKey(), -entry.getValue(), Integer::sum);
        }
        return new CounterResult(minuend.maceNormal() - subtrahend.maceNormal(),
                minuend.maceEnchanted() - subtrahend.maceEnchanted(), totalDiff, enchDiff);
    }

    /**
     * Mace totals are clamped at zero: cached 1 with a delta of -3 becomes 0, not -2.
     */
    private void applyContainerDelta(CounterResult delta) {
        cachedContainerMaceNormal = Math.max(0, cachedContainerMaceNormal + delta.maceNormal());
        cachedContainerMaceEnchanted = Math.max(0, cachedContainerMaceEnchanted + delta.maceEnchanted());
        mergeDeltaCounts(cachedContainerSpearTotal, delta.spearTotal());
        mergeDeltaCounts(cachedContainerSpearEnchanted, delta.spearEnchanted());
    }

    /**
     * After merging, non-positive entries are removed, so the map holds only positive counts; a
     * negative delta for an absent key is inserted and then removed.
     */
    private void mergeDeltaCounts(Map<String, Integer> target, Map<String, Integer> delta) {
        for (Map.Entry<String, Integer> entry : delta.entrySet()) {
            target.merge(entry.getKey(), entry.getValue(), Integer::sum);
            if (target.getOrDefault(entry.getKey(), 0) <= 0) target.remove(entry.getKey());
        }
    }

    private void updateContainerSnapshot(Inventory inventory) {
        // A double chest is kept as its two halves, the inventories that the scan records.
        if (inventory instanceof DoubleChestInventory halves) {
            updateContainerSnapshot(halves.getLeftSide());
            updateContainerSnapshot(halves.getRightSide());
            return;
        }
        // Inventories without a holder or whose holder fails the container filter are ignored. The
        // first time an inventory is seen, its whole content is the delta: a chest with 2 maces
        // adds 2, and a later snapshot showing 1 applies -1.
        InventoryHolder holder = inventory == null ? null : inventory.getHolder();
        if (holder == null) return;
        String materialName = getHolderMaterialName(holder);
        if (!shouldCountContainerBlock(materialName)) return;
        CounterResult snapshot = countInventoryContents(inventory);
        CounterResult previous = containerSnapshots.put(inventory, snapshot);
        CounterResult base = previous == null ? new CounterResult(0, 0, new HashMap<>(), new HashMap<>()) : previous;
        CounterResult delta = subtractCounters(snapshot, base);
        applyContainerDelta(delta);
    }

    /**
     * A chest in a double chest gives only its own half, so each half is counted once and keyed
     * as the scan keys it.
     */
    private Inventory blockInventory(InventoryHolder holder) {
        return holder instanceof Chest chest ? chest.getBlockInventory() : holder.getInventory();
    }

    /**
     * A block holder gives its own material, a double chest its left half's material; any other
     * holder gives an empty name, which the container filter rejects.
     */
    private String getHolderMaterialName(InventoryHolder holder) {
        if (holder instanceof BlockState state) return state.getType().name();
        if (holder instanceof Chest chest) return chest.getBlock().getType().name();
        if (holder instanceof DoubleChest doubleChest) {
            InventoryHolder left = doubleChest.getLeftSide();
            if (left instanceof BlockState leftState) return leftState.getType().name();
        }
        return "";
    }

    /**
     * Deferred to the next tick, so the count sees the inventory after the event's change.
     */
    private void scheduleContainerSnapshot(Inventory inventory) {
        if (inventory == null) return;
        Bukkit.getScheduler().runTask(plugin, () -> updateContainerSnapshot(inventory));
    }

    /**
     * Refreshes offline ender-chest entries for online players, re-snapshots every loaded
     * container into the cached totals, then recounts netherite spears; this order lets the
     * recount see the refreshed totals.
     */
    public void refreshUniqueStateNow() {
        snapshotAllOnlineEnderChestsToCache();
        refreshLoadedContainerSnapshots();
        refreshFirstNetheriteSpearStateImmediate();
    }

    /**
     * Uses holder.getInventory(), which for a double chest gives the combined inventory;
     * updateContainerSnapshot splits it into the halves the scan keys.
     */
    private void refreshLoadedContainerSnapshots() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof InventoryHolder holder)) continue;
                    if (!shouldCountContainerBlock(state.getType().name())) continue;
                    updateContainerSnapshot(holder.getInventory());
                }
            }
        }
    }

    private void mergeCounts(Map<String, Integer> target, Map<String, Integer> source) {
        for (Map.Entry<String, Integer> entry : source.entrySet()) target.merge(entry.getKey(), entry.getValue(), Integer::sum);
    }

    /**
     * A blank name is rejected; an absent or empty container-materials list accepts every
     * container. Entries are trimmed, uppercased and stripped of "MINECRAFT:", and a "*", "ALL" or
     * "ANY" entry accepts everything.
     */
    private boolean shouldCountContainerBlock(String materialName) {
        if (materialName == null || materialName.isBlank()) return false;
        String normalized = materialName.trim().toUpperCase(Locale.ROOT);
        List<String> configured = plugin.getConfig().getStringList("restrictions.unique.global-scan.container-materials");
        if (configured == null || configured.isEmpty()) return true;
        for (String entry : configured) {
            if (entry == null || entry.isBlank()) continue;
            String e = entry.trim().toUpperCase(Locale.ROOT);
            if (e.startsWith("MINECRAFT:")) e = e.substring("MINECRAFT:".length());
            if (e.equals("*") || e.equals("ALL") || e.equals("ANY")) return true;
            if (matchesMaterialToken(normalized, e)) return true;
        }
        return false;
    }

    /**
     * Same rules as the container filter, applied to entity type names from the entity-types list.
     */
    private boolean shouldCountTrackedEntity(String entityTypeName) {
        if (entityTypeName == null || entityTypeName.isBlank()) return false;
        String normalized = entityTypeName.trim().toUpperCase(Locale.ROOT);
        List<String> configured = plugin.getConfig().getStringList("restrictions.unique.global-scan.entity-types");
        if (configured == null || configured.isEmpty()) return true;
        for (String entry : configured) {
            if (entry == null || entry.isBlank()) continue;
            String e = entry.trim().toUpperCase(Locale.ROOT);
            if (e.startsWith("MINECRAFT:")) e = e.substring("MINECRAFT:".length());
            if (e.equals("*") || e.equals("ALL") || e.equals("ANY")) return true;
            if (matchesEntityTypeToken(normalized, e)) return true;
        }
        return false;
    }

    /**
     * Matches exactly, then as a glob where each "*" becomes ".*" (other characters are read as
     * regex), then by an underscore-separated word at either end: token CHEST matches
     * TRAPPED_CHEST, and SHULKER_BOX matches RED_SHULKER_BOX.
     */
    private boolean matchesMaterialToken(String material, String token) {
        if (material.equals(token)) return true;
        if (token.contains("*")) {
            String regex = token.replace("*", ".*");
            if (material.matches(regex)) return true;
        }
        return material.endsWith("_" + token) || material.startsWith(token + "_");
    }

    /**
     * Adds the same rules as for materials, plus two pairs of aliases so either minecart naming in
     * config matches either entity type name.
     */
    private boolean matchesEntityTypeToken(String entityType, String token) {
        if (entityType.equals(token)) return true;
        if (token.contains("*")) {
            String regex = token.replace("*", ".*");
            if (entityType.matches(regex)) return true;
        }
        if (entityType.endsWith("_" + token) || entityType.startsWith(token + "_")) return true;
        if ("MINECART_CHEST".equals(entityType) && "CHEST_MINECART".equals(token)) return true;
        if ("CHEST_MINECART".equals(entityType) && "MINECART_CHEST".equals(token)) return true;
        if ("MINECART_HOPPER".equals(entityType) && "HOPPER_MINECART".equals(token)) return true;
        if ("HOPPER_MINECART".equals(entityType) && "MINECART_HOPPER".equals(token)) return true;
        return false;
    }

    /**
     * Dropped maces are counted whatever the entity-type filter says; a dropped stack must itself
     * be a mace of the requested kind, so a dropped shulker holding maces adds nothing.
     */
    private int countMaceFromEntity(Entity entity, boolean enchantedOnly) {
        if (entity instanceof Item dropped) {
            ItemStack droppedStack = dropped.getItemStack();
            if (droppedStack == null || droppedStack.getType() == Material.AIR) return 0;
            if (!isMace(droppedStack)) return 0;
            if (enchantedOnly && droppedStack.getEnchantments().isEmpty()) return 0;
            if (!enchantedOnly && !droppedStack.getEnchantments().isEmpty()) return 0;
            CounterResult counted = countItemRecursive(droppedStack, 1);
            return enchantedOnly ? counted.maceEnchanted() : counted.maceNormal();
        }
        // Other entities must pass the entity-type filter before their held items are checked.
        int count = 0;
        String type = entity.getType().name();
        if (!shouldCountTrackedEntity(type)) return 0;
        for (ItemStack stack : getTrackedEntityItems(entity)) {
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (!isMace(stack)) continue;
            if (enchantedOnly && stack.getEnchantments().isEmpty()) continue;
            if (!enchantedOnly && !stack.getEnchantments().isEmpty()) continue;
            CounterResult counted = countItemRecursive(stack, 1);
            count += enchantedOnly ? counted.maceEnchanted() : counted.maceNormal();
        }
        return count;
    }

    /**
     * Mirrors countMaceFromEntity for spears; a dropped stack must itself be a spear to be
     * counted.
     */
    private int countSpearFromEntity(Entity entity, String materialId, boolean enchantedOnly) {
        if (entity instanceof Item dropped) {
            ItemStack droppedStack = dropped.getItemStack();
            if (droppedStack == null || droppedStack.getType() == Material.AIR) return 0;
            if (!isSpear(droppedStack)) return 0;
            CounterResult counted = countItemRecursive(droppedStack, 1);
            return enchantedOnly
                    ? counted.spearEnchanted().getOrDefault(materialId, 0)
                    : counted.spearTotal().getOrDefault(materialId, 0);
        }
        int count = 0;
        String type = entity.getType().name();
        if (!shouldCountTrackedEntity(type)) return 0;
        for (ItemStack stack : getTrackedEntityItems(entity)) {
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (!isSpear(stack)) continue;
            CounterResult counted = countItemRecursive(stack, 1);
            count += enchantedOnly
                    ? counted.spearEnchanted().getOrDefault(materialId, 0)
                    : counted.spearTotal().getOrDefault(materialId, 0);
        }
        return count;
    }

    /**
     * Collects inventory contents, the framed item and an armor stand's six equipment slots.
     * Entities with none of these give an empty list, and so do players, who are counted apart.
     */
    private List<ItemStack> getTrackedEntityItems(Entity entity) {
        List<ItemStack> items = new ArrayList<>();
        if (entity instanceof InventoryHolder holder && !(entity instanceof Player)) {
            Inventory inv = holder.getInventory();
            if (inv != null) for (ItemStack stack : inv.getContents()) items.add(stack);
        }
        if (entity instanceof ItemFrame frame) items.add(frame.getItem());
        if (entity instanceof ArmorStand stand) {
            EntityEquipment eq = stand.getEquipment();
            if (eq != null) {
                items.add(eq.getItemInMainHand());
                items.add(eq.getItemInOffHand());
                items.add(eq.getHelmet());
                items.add(eq.getChestplate());
                items.add(eq.getLeggings());
                items.add(eq.getBoots());
            }
        }
        return items;
    }


    /**
     * Online players are listed from live storage, off hand and ender chest, split exclusively
     * into normal and enchanted. Offline players come from the cache with a translated suffix, and
     * their normal spears are total minus enchanted: total 3 with 1 enchanted lists 2 normal and 1
     * enchanted. Containers and entities are not listed. Holder maps sort names
     * case-insensitively.
     */
    public List<String> buildUniqueOwnershipBookLines() {
        Map<String, Integer> maceNormalHolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Integer> maceEnchantedHolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Map<String, Integer>> spearNormalHolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Map<String, Integer>> spearEnchantedHolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Set<UUID> onlineIds = new HashSet<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            onlineIds.add(online.getUniqueId());
            String name = online.getName();
            int maceNormalCount = countPlayerUniqueMace(online, false);
            if (maceNormalCount > 0) maceNormalHolders.put(name, maceNormalCount);
            int maceEnchantedCount = countPlayerUniqueMace(online, true);
            if (maceEnchantedCount > 0) maceEnchantedHolders.put(name, maceEnchantedCount);
            Map<String, Integer> spearNormalCounts = countPlayerUniqueSpears(online, false);
            if (!spearNormalCounts.isEmpty()) spearNormalHolders.put(name, spearNormalCounts);
            Map<String, Integer> spearEnchantedCounts = countPlayerUniqueSpears(online, true);
            if (!spearEnchantedCounts.isEmpty()) spearEnchantedHolders.put(name, spearEnchantedCounts);
        }

        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            // Online players are listed above from their live inventory and ender chest.
            if (onlineIds.contains(entry.getKey())) continue;
            // An unknown or blank name falls back to the UUID string.
            String name = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            if (name == null || name.isBlank()) name = entry.getKey().toString();
            CachedEnderCounts cached = entry.getValue();
            int maceNormalCount = cached.maceNormal();
            if (maceNormalCount > 0) maceNormalHolders.merge(name + " " + plugin.tr("book.unique.offline-suffix"), maceNormalCount, Integer::sum);
            int maceEnchantedCount = cached.maceEnchanted();
            if (maceEnchantedCount > 0) maceEnchantedHolders.merge(name + " " + plugin.tr("book.unique.offline-suffix"), maceEnchantedCount, Integer::sum);

            Map<String, Integer> normalSpears = new TreeMap<>();
            for (Map.Entry<String, Integer> spear : cached.spearTotal().entrySet()) {
                int total = spear.getValue();
                int enchanted = cached.spearEnchanted().getOrDefault(spear.getKey(), 0);
                int normal = Math.max(0, total - enchanted);
                if (normal > 0) normalSpears.put(spear.getKey(), normal);
            }
            if (!normalSpears.isEmpty()) spearNormalHolders.put(name + " " + plugin.tr("book.unique.offline-suffix"), normalSpears);

            Map<String, Integer> enchantedSpears = new TreeMap<>();
            for (Map.Entry<String, Integer> spear : cached.spearEnchanted().entrySet()) {
                if (spear.getValue() > 0) enchantedSpears.put(spear.getKey(), spear.getValue());
            }
            if (!enchantedSpears.isEmpty()) spearEnchantedHolders.put(name + " " + plugin.tr("book.unique.offline-suffix"), enchantedSpears);
        }

        List<String> lines = new ArrayList<>();
        lines.add(plugin.tr("book.unique.heading"));
        lines.add("");

        lines.add(plugin.tr("book.unique.mace-normal"));
        if (maceNormalHolders.isEmpty()) lines.add(plugin.tr("book.unique.none"));
        else for (Map.Entry<String, Integer> holder : maceNormalHolders.entrySet()) lines.add("- " + holder.getKey() + " x" + holder.getValue());
        lines.add("");

        lines.add(plugin.tr("book.unique.mace-enchanted"));
        if (maceEnchantedHolders.isEmpty()) lines.add(plugin.tr("book.unique.none"));
        else for (Map.Entry<String, Integer> holder : maceEnchantedHolders.entrySet()) lines.add("- " + holder.getKey() + " x" + holder.getValue());
        lines.add("");

        lines.add(plugin.tr("book.unique.spear-normal"));
        if (spearNormalHolders.isEmpty()) lines.add(plugin.tr("book.unique.none"));
        else for (Map.Entry<String, Map<String, Integer>> holder : spearNormalHolders.entrySet()) {
            lines.add("- " + holder.getKey());
            for (Map.Entry<String, Integer> spear : holder.getValue().entrySet()) lines.add("  " + formatMaterialName(spear.getKey()) + " x" + spear.getValue());
        }
        lines.add("");

        lines.add(plugin.tr("book.unique.spear-enchanted"));
        if (spearEnchantedHolders.isEmpty()) lines.add(plugin.tr("book.unique.none"));
        else for (Map.Entry<String, Map<String, Integer>> holder : spearEnchantedHolders.entrySet()) {
            lines.add("- " + holder.getKey());
            for (Map.Entry<String, Integer> spear : holder.getValue().entrySet()) lines.add("  " + formatMaterialName(spear.getKey()) + " x" + spear.getValue());
        }
        lines.add("");

        lines.add(plugin.tr("book.unique.note"));
        lines.add(plugin.tr("book.unique.note-line"));
        return lines;
    }

    /**
     * Reports the cached container totals from the last pass plus later deltas, with materials
     * sorted through a TreeMap copy.
     */
    public List<String> buildContainerCountsBookLines() {
        List<String> lines = new ArrayList<>();
        lines.add(plugin.tr("book.scan.heading"));
        lines.add(plugin.tr("book.scan.range"));
        lines.add(plugin.tr("book.scan.last-scan", Map.of("value", getLastScanCompletedAtFormatted())));
        lines.add("");
        lines.add(plugin.tr("book.scan.mace"));
        lines.add(plugin.tr("book.scan.normal", Map.of("count", String.valueOf(cachedContainerMaceNormal))));
        lines.add(plugin.tr("book.scan.enchanted", Map.of("count", String.valueOf(cachedContainerMaceEnchanted))));
        lines.add("");
        lines.add(plugin.tr("book.scan.spears"));
        if (cachedContainerSpearTotal.isEmpty()) {
            lines.add(plugin.tr("book.scan.none"));
        } else {
            for (Map.Entry<String, Integer> entry : new TreeMap<>(cachedContainerSpearTotal).entrySet()) {
                int ench = cachedContainerSpearEnchanted.getOrDefault(entry.getKey(), 0);
                lines.add("- " + formatMaterialName(entry.getKey()));
                lines.add("  " + plugin.tr("book.scan.total", Map.of("count", String.valueOf(entry.getValue()))));
                lines.add("  " + plugin.tr("book.scan.enchanted", Map.of("count", String.valueOf(ench))));
            }
        }
        return lines;
    }

    /**
     * Formats the completion time in the server's default time zone.
     */
    public String getLastScanCompletedAtFormatted() {
        if (lastScanCompletedAtMillis <= 0L) return plugin.tr("book.scan.no-complete-pass");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
        return formatter.format(Instant.ofEpochMilli(lastScanCompletedAtMillis));
    }

    /**
     * Counts storage slots, off hand and ender chest, matching the requested enchant state
     * exactly.
     */
    private int countPlayerUniqueMace(Player player, boolean enchantedOnly) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType() == Material.AIR || !isMace(stack)) continue;
            boolean enchanted = !stack.getEnchantments().isEmpty();
            if (enchantedOnly != enchanted) continue;
            count += stack.getAmount();
        }
        ItemStack off = player.getInventory().getItemInOffHand();
        if (off != null && off.getType() != Material.AIR && isMace(off)) {
            boolean enchanted = !off.getEnchantments().isEmpty();
            if (enchantedOnly == enchanted) count += off.getAmount();
        }
        for (ItemStack stack : player.getEnderChest().getContents()) {
            if (stack == null || stack.getType() == Material.AIR || !isMace(stack)) continue;
            boolean enchanted = !stack.getEnchantments().isEmpty();
            if (enchantedOnly != enchanted) continue;
            count += stack.getAmount();
        }
        return count;
    }

    /**
     * The TreeMap keeps material ids sorted for the book lines.
     */
    private Map<String, Integer> countPlayerUniqueSpears(Player player, boolean enchantedOnly) {
        Map<String, Integer> result = new TreeMap<>();
        for (ItemStack stack : player.getInventory().getStorageContents()) addPlayerSpearCount(result, stack, enchantedOnly);
        addPlayerSpearCount(result, player.getInventory().getItemInOffHand(), enchantedOnly);
        for (ItemStack stack : player.getEnderChest().getContents()) addPlayerSpearCount(result, stack, enchantedOnly);
        return result;
    }

    private void addPlayerSpearCount(Map<String, Integer> target, ItemStack stack, boolean enchantedOnly) {
        if (stack == null || stack.getType() == Material.AIR || !isSpear(stack)) return;
        boolean enchanted = !stack.getEnchantments().isEmpty();
        if (enchantedOnly != enchanted) return;
        String id = normalizeMaterialId(stack);
        target.merge(id, stack.getAmount(), Integer::sum);
    }

    /**
     * Strips the "minecraft:" prefix and title-cases each underscore-separated word:
     * "minecraft:netherite_spear" gives "Netherite Spear". A blank id gives the translated unknown
     * text, and an id with no words left is returned unchanged.
     */
    private String formatMaterialName(String materialId) {
        if (materialId == null || materialId.isBlank()) return plugin.tr("common.unknown");
        String raw = materialId.toLowerCase(Locale.ROOT);
        if (raw.startsWith("minecraft:")) {
            raw = raw.substring("minecraft:".length());
        }
        String[] parts = raw.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.isEmpty() ? materialId : out.toString();
    }

    /**
     * While the lock is set, an immediate recount runs first, which may clear the lock (and
     * broadcast) if no netherite spear remains; only if the lock survives are non-netherite spears
     * forbidden.
     */
    private boolean isNonNetheriteSpearForbiddenAfterFirst(ItemStack item) {
        if (!isSpear(item)) return false;
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true)) return false;
        if (!plugin.isFirstNetheriteSpearCrafted()) return false;
        refreshFirstNetheriteSpearStateImmediate();
        if (!plugin.isFirstNetheriteSpearCrafted()) return false;
        return !isNetheriteSpear(item);
    }

    /**
     * The flag is set by the first netherite spear result and is not changed here afterwards.
     */
    private void markFirstNetheriteSpearCraftedIfNeeded(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return;
        if (plugin.isFirstNetheriteSpearCrafted()) return;
        if (isNetheriteSpear(item)) plugin.setFirstNetheriteSpearCrafted(true);
    }
}
