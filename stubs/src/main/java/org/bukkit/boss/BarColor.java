/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
