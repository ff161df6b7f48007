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

    protected Disguise getDisguise() {
        return disguise;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public ItemStack getItemInMainHand() {
        return equipment.getItemInMainHand();
    }

    public void setItemInMainHand(ItemStack itemStack) {
        equipment.setItemInMainHand(itemStack);
    }

    public ItemStack getItemInOffHand() {
        return equipment.getItemInOffHand();
    }

    public void setItemInOffHand(ItemStack itemStack) {
        equipment.setItemInOffHand(itemStack);
    }

    public ItemStack[] getArmor() {
        return equipment.getArmorContents();
    }

    public void setArmor(ItemStack[] items) {
        equipment.setArmorContents(items);
    }
}
