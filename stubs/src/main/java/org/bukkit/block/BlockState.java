/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.block;

import org.bukkit.Location;

public interface BlockState {
    Location getLocation();
}
