/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    boolean isOnline();
    String getName();
    UUID getUniqueId();
}
