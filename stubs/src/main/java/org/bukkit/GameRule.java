/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit;

public final class GameRule<T> {
    private static final java.util.Map<String, GameRule<?>> BY_NAME = new java.util.HashMap<>();

    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", Boolean.class, true);

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    private GameRule(String name, Class<T> type, T defaultValue) {
        this.name = name; this.type = type; this.defaultValue = defaultValue;
        BY_NAME.put(name, this);
    }

    public static GameRule<?> getByName(String name) { return BY_NAME.get(name); }

    public Class<T> getType() { return type; }
    public T getDefaultValue() { return defaultValue; }
}
