/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    void cancel();
}
