/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Cat extends Tameable {
    Type getCatType();
    void setCatType(Type type);
    DyeColor getCollarColor();
    void setCollarColor(DyeColor color);

    interface Type extends org.bukkit.Keyed {
    }
}
