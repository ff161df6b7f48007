/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
