/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.schedule;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Tasks of one plug-in under one name, on the server scheduler; close cancels them all. */
public final class TaskGroup {
    private final Plugin plugin;
    private final String name;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private boolean closed;

    TaskGroup(Plugin plugin, String name) { this.plugin = plugin; this.name = name; }

    public synchronized BukkitTask timer(long delay, long period, Runnable task) {
        return keep(plugin.getServer().getScheduler().runTaskTimer(plugin, task, delay, period));
    }

    public synchronized BukkitTask later(long delay, Runnable task) {
        return keep(plugin.getServer().getScheduler().runTaskLater(plugin, task, delay));
    }

    private BukkitTask keep(BukkitTask task) {
        if (closed) {
            task.cancel();
        } else {
            tasks.removeIf(BukkitTask::isCancelled);
            tasks.add(task);
        }
        return task;
    }

    public synchronized boolean closed() { return closed; }

    public synchronized void close() {
        closed = true;
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
