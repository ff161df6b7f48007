/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package io.papermc.paper.event.player;

public class PlayerInventorySlotChangeEvent extends org.bukkit.event.player.PlayerEvent {
}
