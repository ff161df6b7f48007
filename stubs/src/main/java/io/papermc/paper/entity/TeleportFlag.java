/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package io.papermc.paper.entity;

public sealed interface TeleportFlag permits TeleportFlag.EntityState {
    enum EntityState implements TeleportFlag {
        RETAIN_PASSENGERS
    }
}
