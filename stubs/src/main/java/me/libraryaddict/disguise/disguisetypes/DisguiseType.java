/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes;

import me.libraryaddict.disguise.disguisetypes.watchers.AbstractHorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.AbstractVillagerWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.AgeableWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.ArmadilloWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.CatWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.ChestedHorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.CreeperWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.EndermanWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.GhastWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.GuardianWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.HorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.LlamaWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.PigWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.PillagerWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.SheepWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.SlimeWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.SnowmanWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.StriderWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.TameableWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.VillagerWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.ZombieVillagerWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.ZombieWatcher;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Only mob types are listed, so getType gives null for any other entity, such as a player or a
 * dropped item, which the library has its own disguise types for.
 */
public enum DisguiseType {
    ALLAY(InsentientWatcher.class),
    ARMADILLO(ArmadilloWatcher.class),
    AXOLOTL(AgeableWatcher.class),
    BAT(InsentientWatcher.class),
    BEE(AgeableWatcher.class),
    BLAZE(InsentientWatcher.class),
    BOGGED(InsentientWatcher.class),
    BREEZE(InsentientWatcher.class),
    CAMEL(AbstractHorseWatcher.class),
    CAT(CatWatcher.class),
    CAVE_SPIDER(InsentientWatcher.class),
    CHICKEN(AgeableWatcher.class),
    COD(InsentientWatcher.class),
    COW(AgeableWatcher.class),
    CREAKING(InsentientWatcher.class),
    CREEPER(CreeperWatcher.class),
    DOLPHIN(InsentientWatcher.class),
    DONKEY(ChestedHorseWatcher.class),
    DROWNED(ZombieWatcher.class),
    ELDER_GUARDIAN(GuardianWatcher.class),
    ENDERMAN(EndermanWatcher.class),
    ENDERMITE(InsentientWatcher.class),
    ENDER_DRAGON(InsentientWatcher.class),
    EVOKER(InsentientWatcher.class),
    FOX(AgeableWatcher.class),
    FROG(AgeableWatcher.class),
    GHAST(GhastWatcher.class),
    GLOW_SQUID(InsentientWatcher.class),
    GOAT(AgeableWatcher.class),
    GUARDIAN(GuardianWatcher.class),
    HOGLIN(AgeableWatcher.class),
    HORSE(HorseWatcher.class),
    HUSK(ZombieWatcher.class),
    ILLUSIONER(InsentientWatcher.class),
    IRON_GOLEM(InsentientWatcher.class),
    LLAMA(LlamaWatcher.class),
    MAGMA_CUBE(SlimeWatcher.class),
    MOOSHROOM(AgeableWatcher.class),
    MULE(ChestedHorseWatcher.class),
    OCELOT(AgeableWatcher.class),
    PANDA(AgeableWatcher.class),
    PARROT(TameableWatcher.class),
    PHANTOM(InsentientWatcher.class),
    PIG(PigWatcher.class),
    PIGLIN(InsentientWatcher.class),
    PIGLIN_BRUTE(InsentientWatcher.class),
    PILLAGER(PillagerWatcher.class),
    POLAR_BEAR(AgeableWatcher.class),
    PUFFERFISH(InsentientWatcher.class),
    RABBIT(AgeableWatcher.class),
    RAVAGER(InsentientWatcher.class),
    SALMON(InsentientWatcher.class),
    SHEEP(SheepWatcher.class),
    SHULKER(InsentientWatcher.class),
    SILVERFISH(InsentientWatcher.class),
    SKELETON(InsentientWatcher.class),
    SKELETON_HORSE(AbstractHorseWatcher.class),
    SLIME(SlimeWatcher.class),
    SNIFFER(AgeableWatcher.class),
    SNOWMAN(SnowmanWatcher.class),
    SPIDER(InsentientWatcher.class),
    SQUID(InsentientWatcher.class),
    STRAY(InsentientWatcher.class),
    STRIDER(StriderWatcher.class),
    TADPOLE(InsentientWatcher.class),
    TRADER_LLAMA(LlamaWatcher.class),
    TROPICAL_FISH(InsentientWatcher.class),
    TURTLE(AgeableWatcher.class),
    VEX(InsentientWatcher.class),
    VILLAGER(VillagerWatcher.class),
    VINDICATOR(InsentientWatcher.class),
    WANDERING_TRADER(AbstractVillagerWatcher.class),
    WARDEN(InsentientWatcher.class),
    WITCH(InsentientWatcher.class),
    WITHER(InsentientWatcher.class),
    WITHER_SKELETON(InsentientWatcher.class),
    WOLF(TameableWatcher.class),
    ZOGLIN(InsentientWatcher.class),
    ZOMBIE(ZombieWatcher.class),
    ZOMBIE_HORSE(AbstractHorseWatcher.class),
    ZOMBIE_VILLAGER(ZombieVillagerWatcher.class),
    ZOMBIFIED_PIGLIN(ZombieWatcher.class);

    private final Class<? extends FlagWatcher> watcherClass;

    DisguiseType(Class<? extends FlagWatcher> watcherClass) {
        this.watcherClass = watcherClass;
    }

    public Class<? extends FlagWatcher> getWatcherClass() {
        return watcherClass;
    }

    public EntityType getEntityType() {
        return EntityType.valueOf(this == SNOWMAN ? "SNOW_GOLEM" : name());
    }

    public static DisguiseType getType(EntityType entityType) {
        if (entityType == null) return null;
        String name = entityType.name().equals("SNOW_GOLEM") ? "SNOWMAN" : entityType.name();
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static DisguiseType getType(Entity entity) {
        return entity == null ? null : getType(entity.getType());
    }
}
