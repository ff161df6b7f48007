/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event.player;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerRecipeDiscoverEvent extends org.bukkit.event.player.PlayerEvent implements Cancellable {
    private final NamespacedKey recipe;

    public PlayerRecipeDiscoverEvent(Player who, NamespacedKey recipe) {
        super(who);
        this.recipe = recipe;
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
