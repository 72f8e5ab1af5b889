package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Stand-in for the server's scheduler: tasks run on the server's ticks. */
public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    private record Task(long due, Runnable run) {}

    /** Runs the task on the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(tick + Math.max(1, delay), task));
    }

    /** The server's next tick: every task due by then runs, in the order it was scheduled. */
    public void tick() {
        tick++;
        List<Runnable> due = new ArrayList<>();
        tasks.removeIf(each -> each.due <= tick && due.add(each.run));
        due.forEach(Runnable::run);
    }

    /**
     * Clears all tasks, where Bukkit cancels only one plugin's.
     */
    public void cancelTasks() {
        tasks.clear();
    }
}
