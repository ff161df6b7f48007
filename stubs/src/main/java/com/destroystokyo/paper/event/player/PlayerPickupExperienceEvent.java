/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerPickupExperienceEvent extends org.bukkit.event.player.PlayerEvent implements Cancellable {
    private final ExperienceOrb experienceOrb;

    public PlayerPickupExperienceEvent(Player player, ExperienceOrb experienceOrb) {
        super(player);
        this.experienceOrb = experienceOrb;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
