/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible {
    boolean hasPermission(String name);
    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);
    void removeAttachment(PermissionAttachment attachment);
    void recalculatePermissions();
}
