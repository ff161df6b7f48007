/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.craftbukkit.potion.CraftPotionEffectType;

/**
 * Only sixteen effect types are declared here, with none of Bukkit's lookup methods such as
 * getByKey, while the real class covers every vanilla effect.
 */
public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType SLOWNESS = new CraftPotionEffectType(2, "slowness");
    public static final PotionEffectType MINING_FATIGUE = new CraftPotionEffectType(4, "mining_fatigue");
    public static final PotionEffectType INSTANT_DAMAGE = new CraftPotionEffectType(7, "instant_damage");
    public static final PotionEffectType REGENERATION = new CraftPotionEffectType(10, "regeneration");
    public static final PotionEffectType RESISTANCE = new CraftPotionEffectType(11, "resistance");
    public static final PotionEffectType WATER_BREATHING = new CraftPotionEffectType(13, "water_breathing");
    public static final PotionEffectType INVISIBILITY = new CraftPotionEffectType(14, "invisibility");
    public static final PotionEffectType BLINDNESS = new CraftPotionEffectType(15, "blindness");
    public static final PotionEffectType NIGHT_VISION = new CraftPotionEffectType(16, "night_vision");
    public static final PotionEffectType WEAKNESS = new CraftPotionEffectType(18, "weakness");
    public static final PotionEffectType POISON = new CraftPotionEffectType(19, "poison");
    public static final PotionEffectType WITHER = new CraftPotionEffectType(20, "wither");
    public static final PotionEffectType SLOW_FALLING = new CraftPotionEffectType(28, "slow_falling");
    public static final PotionEffectType CONDUIT_POWER = new CraftPotionEffectType(29, "conduit_power");
    public static final PotionEffectType DOLPHINS_GRACE = new CraftPotionEffectType(30, "dolphins_grace");
    public static final PotionEffectType DARKNESS = new CraftPotionEffectType(33, "darkness");

    public abstract String getName();
}
