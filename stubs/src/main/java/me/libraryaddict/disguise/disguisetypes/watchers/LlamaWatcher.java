/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;
import org.bukkit.DyeColor;

public class LlamaWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.ChestedHorseWatcher {
    private DyeColor carpet;
    private int strength = 1;

    public LlamaWatcher(Disguise disguise) {
        super(disguise);
    }

    public DyeColor getCarpet() {
        return carpet;
    }

    public void setCarpet(DyeColor carpet) {
        this.carpet = carpet;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }
}
