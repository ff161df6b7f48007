/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes;

public class MobDisguise extends TargetedDisguise {
    private final boolean adult;

    public MobDisguise(DisguiseType disguiseType, boolean adult) {
        super(disguiseType);
        this.adult = adult;
        try {
            setWatcher(disguiseType.getWatcherClass().getConstructor(Disguise.class).newInstance(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the watcher of " + disguiseType, e);
        }
    }

    @Override
    public MobDisguise setEntity(org.bukkit.entity.Entity entity) {
        super.setEntity(entity);
        return this;
    }
}
