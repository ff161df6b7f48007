/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
