/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {
    Block getBlock();
    Location getLocation();
    Material getType();
}
