/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import org.bukkit.Location;

public interface Warden extends Monster {
    void clearAnger(Entity entity);
    void setDisturbanceLocation(Location location);
}
