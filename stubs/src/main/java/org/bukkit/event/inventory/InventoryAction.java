/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PLACE_ALL,
    SWAP_WITH_CURSOR,
    DROP_ALL_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP
}
