/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    boolean isConfigurationSection(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    ItemStack getItemStack(String path);
    ConfigurationSection getConfigurationSection(String path);
    ConfigurationSection createSection(String path);
}
