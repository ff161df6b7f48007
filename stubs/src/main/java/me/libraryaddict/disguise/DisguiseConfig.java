/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise;

public class DisguiseConfig {
    public enum NotifyBar {
        NONE,
        BOSS_BAR,
        ACTION_BAR
    }

    public enum TallSelfDisguise {
        HIDDEN,
        SCALED,
        VISIBLE
    }
}
