/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event.inventory;

public class InventoryCloseEvent extends org.bukkit.event.inventory.InventoryEvent {
}
