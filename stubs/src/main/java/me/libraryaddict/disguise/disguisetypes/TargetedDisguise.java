/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes;

public abstract class TargetedDisguise extends Disguise {
    protected TargetedDisguise(DisguiseType disguiseType) {
        super(disguiseType);
    }
}
