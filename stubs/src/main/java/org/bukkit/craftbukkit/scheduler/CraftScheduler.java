/* Part of the stand-in server: tasks run on the main thread's ticks, async ones on a pool. */
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable run;
        final long period;
        final boolean sync;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable run, long delay, long period, boolean sync) {
            this.owner = owner; this.run = run; this.period = period; this.sync = sync;
            this.next = currentTick + Math.max(delay, sync ? 1 : 0);
        }
        public int getTaskId() { return id; }
        public void cancel() { cancelled = true; }
    }

    private synchronized Task add(Plugin plugin, Runnable run, long delay, long period, boolean sync) {
        Task t = new Task(plugin, run, delay, period, sync);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }
    /**
     * Any period below 1, -1 included, becomes a repeat every tick here, while CraftBukkit turns 0
     * into 1 but treats a negative period as run once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), true); }
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        Task[] self = new Task[1];
        self[0] = add(plugin, () -> task.accept(self[0]), delay, Math.max(1, period), true);
    }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }
    /**
     * Same period handling as the sync timer above, so a negative period still repeats.
     */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), false); }
    public synchronized void cancelTasks(Plugin plugin) { for (Task t : tasks) if (t.owner == plugin) t.cancel(); }

    public long getCurrentTick() { return currentTick; }

    /** One server tick: runs every due task; a failing task is reported and the others go on. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.next <= currentTick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.next = currentTick + t.period; else t.cancelled = true;
            if (!t.sync) { pool.execute(t.run); continue; }
            try {
                t.run.run();
            } catch (Throwable e) {
                // Prints to standard error, where CraftBukkit logs this message at WARNING through
                // the owning plugin's logger with the throwable attached.
                System.err.println("Task #" + t.id + " for " + t.owner.getName() + " generated an exception");
                e.printStackTrace();
            }
        }
    }

    /** Lets the running async tasks end (at most 10 s), as the server waits for them before it stops. */
    public void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
        }
    }
}
