/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;

public interface AbstractHorse extends Tameable, org.bukkit.inventory.InventoryHolder {
    int getDomestication();
    void setDomestication(int level);
    int getMaxDomestication();
    AbstractHorseInventory getInventory();
}
