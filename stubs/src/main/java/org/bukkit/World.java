/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();
    Environment getEnvironment();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Block getHighestBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    int getMinHeight();
    int getMaxHeight();
    Location getSpawnLocation();
    long getTime();
    void setTime(long time);
    boolean hasStorm();
    void setStorm(boolean storm);
    Difficulty getDifficulty();
    <T> T getGameRuleValue(GameRule<T> rule);
    List<Player> getPlayers();
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Entity spawnEntity(Location location, EntityType type);
    Entity spawnEntity(Location location, EntityType type, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason reason);
    <T extends Entity> T spawn(Location location, Class<T> cls);
    <T extends Entity> T spawn(Location location, Class<T> cls, java.util.function.Consumer<? super T> function);
    FallingBlock spawnFallingBlock(Location location, BlockData data);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightning(Location location);
    boolean createExplosion(Location location, float power);
    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable, double raySize, Predicate<? super Entity> filter);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode);
    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter);
}
