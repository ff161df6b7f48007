/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise;

import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;
import me.libraryaddict.disguise.disguisetypes.MobDisguise;
import me.libraryaddict.disguise.utilities.DisguiseUtilities;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;

public class DisguiseAPI {
    public static Disguise getDisguise(Entity disguised) {
        return disguised == null ? null : DisguiseUtilities.getMainDisguise(disguised.getUniqueId());
    }

    /** A disguise looking like the entity: its type and age, and its equipment if asked for. */
    public static Disguise constructDisguise(Entity entity, boolean doEquipment, boolean displayExtraAnimations) {
        DisguiseType type = DisguiseType.getType(entity);
        if (type == null) return null;
        MobDisguise disguise = new MobDisguise(type, !(entity instanceof Ageable ageable) || ageable.isAdult());
        if (doEquipment && entity instanceof LivingEntity living) {
            EntityEquipment equipment = living.getEquipment();
            if (equipment != null) {
                disguise.getWatcher().setArmor(equipment.getArmorContents());
                disguise.getWatcher().setItemInMainHand(equipment.getItemInMainHand());
                disguise.getWatcher().setItemInOffHand(equipment.getItemInOffHand());
            }
        }
        return disguise;
    }
}
