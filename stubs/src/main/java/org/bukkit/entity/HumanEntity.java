/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, org.bukkit.inventory.InventoryHolder {
    String getName();
    PlayerInventory getInventory();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    InventoryView openMerchant(Merchant merchant, boolean force);
    void closeInventory();
    void setItemOnCursor(ItemStack item);
    int getCooldown(Material material);
    void setCooldown(Material material, int ticks);
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    int getFoodLevel();
}
