// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;

/**
 * Chunks keep their blocks while unloaded. Players in it are among its entities, as on Paper.
 */
public final class World {
    private final String name;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return new ArrayList<>(entities);
    }

    /**
     * Host part: spawns the entity unless a listener cancels its EntitySpawnEvent, which leaves
     * it removed.
     */
    public <T extends Entity> T addEntity(T entity) {
        EntitySpawnEvent event = new EntitySpawnEvent(entity);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) entity.remove();
        else entities.add(entity);
        return entity;
    }

    /**
     * Host part: a joining player enters the world without a spawn event, and leaves on quit.
     */
    void enter(Player player) {
        entities.add(player);
    }

    void leave(Player player) {
        entities.remove(player);
    }

    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(key(x, z));
    }

    public Chunk getChunkAt(int x, int z) {
        loadedChunks.add(key(x, z));
        return chunks.computeIfAbsent(key(x, z), k -> new Chunk());
    }

    public boolean unloadChunkRequest(int x, int z) {
        return loadedChunks.remove(key(x, z));
    }

    public Chunk[] getLoadedChunks() {
        return loadedChunks.stream().map(chunks::get).toArray(Chunk[]::new);
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }
}
