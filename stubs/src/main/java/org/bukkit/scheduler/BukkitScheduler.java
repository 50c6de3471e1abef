// Stand-in for the Bukkit API: runs tasks on the ticks that the stand-in server passes.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1, 0);
    }

    /** The task runs after delay ticks (at least one), then every period ticks when period is above 0. */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    /** Passes the given number of ticks, running the tasks that fall due in the order they were scheduled. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due != currentTick) {
                    continue;
                }
                // A period of 0 runs once here; Bukkit treats 0 as 1 and repeats every tick.
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                task.runnable.run();
            }
        }
    }

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }
}
