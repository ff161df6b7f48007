/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Damageable, org.bukkit.attribute.Attributable, org.bukkit.projectiles.ProjectileSource {
    Location getEyeLocation();
    Block getTargetBlockExact(int maxDistance);
    Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluidCollisionMode);
    int getRemainingAir();
    int getMaximumAir();
    void setRemainingAir(int ticks);
    Player getKiller();
    boolean addPotionEffect(PotionEffect effect);
    PotionEffect getPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    EntityEquipment getEquipment();
    void setAI(boolean ai);
    void setCollidable(boolean collidable);
    void setInvisible(boolean invisible);
    boolean isHandRaised();
    boolean collidesAt(Location location);
    void damageItemStack(EquipmentSlot slot, int amount);
}
