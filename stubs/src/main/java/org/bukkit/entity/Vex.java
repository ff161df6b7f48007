/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import org.bukkit.Location;

public interface Vex extends Monster {
    void setBound(Location location);
    void setLimitedLifetime(boolean hasLimitedLifetime);
    void setLimitedLifetimeTicks(int ticks);
}
