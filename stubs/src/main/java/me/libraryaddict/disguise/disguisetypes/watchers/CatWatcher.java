/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;
import org.bukkit.DyeColor;
import org.bukkit.entity.Cat;

public class CatWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.TameableWatcher {
    private Cat.Type type;
    private DyeColor collarColor = DyeColor.RED;

    public CatWatcher(Disguise disguise) {
        super(disguise);
    }

    public Cat.Type getType() {
        return type;
    }

    public void setType(Cat.Type type) {
        this.type = type;
    }

    public DyeColor getCollarColor() {
        return collarColor;
    }

    public void setCollarColor(DyeColor collarColor) {
        this.collarColor = collarColor;
    }
}
