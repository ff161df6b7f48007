/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PrePlayerAttackEntityEvent extends org.bukkit.event.player.PlayerEvent implements Cancellable {
    private final Entity attacked;
    private final boolean willAttack;

    /**
     * Unlike Paper, willAttack never presets cancellation.
     */
    public PrePlayerAttackEntityEvent(Player player, Entity attacked, boolean willAttack) {
        super(player);
        this.attacked = attacked;
        this.willAttack = willAttack;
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
