/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Lists only mob types and PLAYER, while Bukkit's enum also has constants for non-living entities
 * such as ITEM, ARROW, FALLING_BLOCK and LIGHTNING_BOLT, plus UNKNOWN, so valueOf with those names
 * throws here.
 */
public enum EntityType implements Keyed, net.kyori.adventure.translation.Translatable {
    EXPERIENCE_ORB(ExperienceOrb.class),
    ELDER_GUARDIAN(ElderGuardian.class),
    WITHER_SKELETON(WitherSkeleton.class),
    STRAY(Stray.class),
    HUSK(Husk.class),
    ZOMBIE_VILLAGER(ZombieVillager.class),
    SKELETON_HORSE(SkeletonHorse.class),
    ZOMBIE_HORSE(ZombieHorse.class),
    ARMOR_STAND(ArmorStand.class),
    DONKEY(Donkey.class),
    MULE(Mule.class),
    EVOKER(Evoker.class),
    VEX(Vex.class),
    VINDICATOR(Vindicator.class),
    ILLUSIONER(Illusioner.class),
    CREEPER(Creeper.class),
    SKELETON(Skeleton.class),
    SPIDER(Spider.class),
    GIANT(Giant.class),
    ZOMBIE(Zombie.class),
    SLIME(Slime.class),
    GHAST(Ghast.class),
    ZOMBIFIED_PIGLIN(PigZombie.class),
    ENDERMAN(Enderman.class),
    CAVE_SPIDER(CaveSpider.class),
    SILVERFISH(Silverfish.class),
    BLAZE(Blaze.class),
    MAGMA_CUBE(MagmaCube.class),
    ENDER_DRAGON(EnderDragon.class),
    WITHER(Wither.class),
    BAT(Bat.class),
    WITCH(Witch.class),
    ENDERMITE(Endermite.class),
    GUARDIAN(Guardian.class),
    SHULKER(Shulker.class),
    PIG(Pig.class),
    SHEEP(Sheep.class),
    COW(Cow.class),
    CHICKEN(Chicken.class),
    SQUID(Squid.class),
    WOLF(Wolf.class),
    MOOSHROOM(MushroomCow.class),
    SNOW_GOLEM(Snowman.class),
    OCELOT(Ocelot.class),
    IRON_GOLEM(IronGolem.class),
    HORSE(Horse.class),
    RABBIT(Rabbit.class),
    POLAR_BEAR(PolarBear.class),
    LLAMA(Llama.class),
    PARROT(Parrot.class),
    VILLAGER(Villager.class),
    TURTLE(Turtle.class),
    PHANTOM(Phantom.class),
    COD(Cod.class),
    SALMON(Salmon.class),
    PUFFERFISH(PufferFish.class),
    TROPICAL_FISH(TropicalFish.class),
    DROWNED(Drowned.class),
    DOLPHIN(Dolphin.class),
    CAT(Cat.class),
    PANDA(Panda.class),
    PILLAGER(Pillager.class),
    RAVAGER(Ravager.class),
    TRADER_LLAMA(TraderLlama.class),
    WANDERING_TRADER(WanderingTrader.class),
    FOX(Fox.class),
    BEE(Bee.class),
    HOGLIN(Hoglin.class),
    PIGLIN(Piglin.class),
    STRIDER(Strider.class),
    ZOGLIN(Zoglin.class),
    PIGLIN_BRUTE(PiglinBrute.class),
    AXOLOTL(Axolotl.class),
    GLOW_SQUID(GlowSquid.class),
    GOAT(Goat.class),
    ALLAY(Allay.class),
    FROG(Frog.class),
    TADPOLE(Tadpole.class),
    WARDEN(Warden.class),
    CAMEL(Camel.class),
    SNIFFER(Sniffer.class),
    BREEZE(Breeze.class),
    ARMADILLO(Armadillo.class),
    BOGGED(Bogged.class),
    CREAKING(Creaking.class),
    PLAYER(Player.class, false);

    private final Class<? extends Entity> clazz;
    private final boolean independent;
    private final boolean living;
    private final NamespacedKey key;

    EntityType(Class<? extends Entity> clazz) {
        this(clazz, true);
    }

    EntityType(Class<? extends Entity> clazz, boolean independent) {
        this.clazz = clazz;
        this.independent = independent;
        this.living = clazz != null && LivingEntity.class.isAssignableFrom(clazz);
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }

    public boolean isSpawnable() {
        return independent;
    }

    public boolean isAlive() {
        return living;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String translationKey() {
        return "entity.minecraft." + key.getKey();
    }
}
