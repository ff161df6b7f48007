/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Sheep extends Animals {
    DyeColor getColor();
    void setColor(DyeColor color);
    boolean isSheared();
    void setSheared(boolean flag);
}
