/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.inventory;

public interface LlamaInventory extends AbstractHorseInventory {
    ItemStack getDecor();
    void setDecor(ItemStack decor);
}
