/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package com.destroystokyo.paper.event.player;

public class PlayerPickupExperienceEvent extends org.bukkit.event.player.PlayerEvent {
}
