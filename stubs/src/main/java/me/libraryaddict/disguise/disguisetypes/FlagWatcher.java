/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes;

import org.bukkit.craftbukkit.inventory.CraftEntityEquipment;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class FlagWatcher {
    private final Disguise disguise;
    private final EntityEquipment equipment = new CraftEntityEquipment();

    public FlagWatcher(Disguise disguise) {
        this.disguise = disguise;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    /**
     * Equipment is only stored here; the library also shows it to viewers.
     */
    public void setItemInMainHand(ItemStack itemStack) {
        equipment.setItemInMainHand(itemStack);
    }

    public void setItemInOffHand(ItemStack itemStack) {
        equipment.setItemInOffHand(itemStack);
    }

    public void setArmor(ItemStack[] items) {
        equipment.setArmorContents(items);
    }
}
