/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerGameModeChangeEvent extends org.bukkit.event.player.PlayerEvent implements Cancellable {
    private final GameMode newGameMode;
    private final Cause cause;
    private Component cancelMessage;

    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode, Cause cause, Component cancelMessage) {
        super(player);
        this.newGameMode = newGameMode;
        this.cause = cause;
        this.cancelMessage = cancelMessage;
    }

    public GameMode getNewGameMode() {
        return newGameMode;
    }

    public Cause getCause() {
        return cause;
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

    /**
     * Only COMMAND and PLUGIN exist in this stub; Paper's Cause also has further values such as
     * DEFAULT_GAMEMODE, HARDCORE_DEATH and UNKNOWN.
     */
    public enum Cause {
        COMMAND,
        PLUGIN
    }
}
