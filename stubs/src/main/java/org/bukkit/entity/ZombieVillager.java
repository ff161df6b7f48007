/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

public interface ZombieVillager extends Zombie {
    Villager.Profession getVillagerProfession();
    void setVillagerProfession(Villager.Profession profession);
    Villager.Type getVillagerType();
    void setVillagerType(Villager.Type type);
}
