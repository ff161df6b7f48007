/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import org.bukkit.inventory.LlamaInventory;

public interface Llama extends ChestedHorse {
    int getStrength();
    LlamaInventory getInventory();
}
