/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    /**
     * Unlike Bukkit, accepts a null or disabled plugin.
     */
    public PermissionAttachment(Plugin plugin, Permissible permissible) { this.plugin = plugin; this.permissible = permissible; }

    public Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(permissions); }
    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(), value); permissible.recalculatePermissions(); }
}
