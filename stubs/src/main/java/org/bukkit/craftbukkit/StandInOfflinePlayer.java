/* Part of the stand-in server: a player who is not online, known by the name last seen. */
package org.bukkit.craftbukkit;

import java.util.UUID;
import org.bukkit.OfflinePlayer;

record StandInOfflinePlayer(UUID getUniqueId, String getName) implements OfflinePlayer {
    /**
     * Always false, unlike Bukkit, which reports whether the player is online.
     */
    public boolean isOnline() { return false; }
}
