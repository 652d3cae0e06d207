// Stand-in for the Bukkit server: runs plug-in tasks on the server's ticks.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long now;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    long currentTick() {
        return now;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less becomes 1, so the task always repeats; in CraftBukkit only a
        // period of 0 becomes 1, and a period below -1 makes the task run once.
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0);
    }

    private Task add(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, now + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs, in the order they were scheduled, the tasks that are due. */
    void tick() {
        now++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.next > now) {
                continue;
            }
            if (task.period > 0) {
                task.next = now + task.period;
            } else {
                task.cancelled = true;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException | LinkageError e) {
                server.report("task of " + task.plugin.getName(), e);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void cancelAll() {
        tasks.clear();
    }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long next;
        private boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long next, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
