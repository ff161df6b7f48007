/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
