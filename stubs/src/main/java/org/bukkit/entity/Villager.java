/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import com.destroystokyo.paper.entity.villager.Reputation;
import java.util.UUID;

public interface Villager extends AbstractVillager {
    Profession getProfession();
    void setProfession(Profession profession);
    Type getVillagerType();
    void setVillagerType(Type type);
    int getVillagerLevel();
    void setVillagerLevel(int level);
    Reputation getReputation(UUID uniqueId);
    void setReputation(UUID uniqueId, Reputation reputation);

    interface Type extends org.bukkit.Keyed {
    }

    interface Profession extends org.bukkit.Keyed {
    }
}
