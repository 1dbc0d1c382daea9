/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on server ticks, which the host advances with {@link #tick()}; asynchronous tasks
 * run on one worker thread.
 */
public final class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner; this.body = body; this.period = period; this.due = currentTick + Math.max(0, delay);
        }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() { cancelled = true; }
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here, and this stub throws
        // IllegalStateException instead.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task scheduled = new Task(plugin, task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, while Bukkit runs such a task once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /**
     * No enabled check and no wait for a tick: the task goes straight to the single worker.
     */
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled = new Task(plugin, task, 0, -1);
        running.add(worker.submit(() -> {
            if (!scheduled.cancelled) task.run();
        }));
        return scheduled;
    }

    /**
     * Asynchronous tasks are not in this list, so they still run, unlike in Bukkit.
     */
    public synchronized void cancelTasks(Plugin plugin) { tasks.stream().filter(task -> task.owner == plugin).forEach(Task::cancel); }

    public synchronized long currentTick() { return currentTick; }

    /** Advances one tick: runs every task that is due, in the order they were scheduled. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            due = tasks.stream().filter(task -> task.due <= currentTick).toList();
            for (Task task : due) {
                if (task.period > 0) task.due += task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            try {
                task.body.run();
            } catch (RuntimeException failure) {
                task.owner.getLogger().log(Level.WARNING, "Task " + task.id + " threw", failure);
            }
        }
    }

    /** Waits until every asynchronous task handed in so far has finished. */
    public void awaitAsync() {
        List<Future<?>> pending;
        synchronized (this) {
            pending = new ArrayList<>(running);
            running.clear();
        }
        for (Future<?> future : pending) {
            try {
                future.get();
            } catch (Exception failure) {
                Logger.getLogger("Scheduler").log(Level.WARNING, "Async task failed", failure);
            }
        }
    }
}
