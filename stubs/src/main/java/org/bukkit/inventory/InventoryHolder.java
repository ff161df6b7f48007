/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
