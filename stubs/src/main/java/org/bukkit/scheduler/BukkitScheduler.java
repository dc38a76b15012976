// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tasks run only as the host advances ticks, in the order they were scheduled.
 */
public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long dueTick;

        private Task(Runnable runnable, long dueTick, long period) {
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.period = period;
        }
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1L);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0L);
    }

    /**
     * A period of 0 runs the task once.
     */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1L, delay), period));
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.dueTick > currentTick) continue;
            if (task.period > 0) task.dueTick += task.period;
            else tasks.remove(task);
            task.runnable.run();
        }
    }
}
