/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, org.bukkit.command.CommandSender, org.bukkit.OfflinePlayer {
    Component displayName();
    void playerListName(Component name);
    boolean isSneaking();
    boolean isSprinting();
    boolean isFlying();
    void setFlying(boolean value);
    void setAllowFlight(boolean flight);
    void sendBlockChange(Location loc, BlockData block);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    void updateCommands();
    AdvancementProgress getAdvancementProgress(Advancement advancement);
    void setCompassTarget(Location loc);
}
