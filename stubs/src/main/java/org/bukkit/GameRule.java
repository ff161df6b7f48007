/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", Boolean.class, true);

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    private GameRule(String name, Class<T> type, T defaultValue) { this.name = name; this.type = type; this.defaultValue = defaultValue; }

    public String getName() { return name; }
    public Class<T> getType() { return type; }
    /** The stand-in server's value for every world. */
    public T getDefaultValue() { return defaultValue; }
}
