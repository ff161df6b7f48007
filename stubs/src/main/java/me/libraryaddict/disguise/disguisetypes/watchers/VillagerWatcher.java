/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;
import org.bukkit.entity.Villager;

/**
 * Setters here only store fields; in LibsDisguises they write the disguise's villager metadata.
 */
public class VillagerWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.AbstractVillagerWatcher {
    private Villager.Profession profession;
    private Villager.Type type;
    private int level = 1;

    public VillagerWatcher(Disguise disguise) {
        super(disguise);
    }

    public Villager.Profession getProfession() {
        return profession;
    }

    public void setProfession(Villager.Profession profession) {
        this.profession = profession;
    }

    public Villager.Type getType() {
        return type;
    }

    public void setType(Villager.Type type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
