/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package com.github.retrooper.packetevents.protocol.entity.armadillo;

public enum ArmadilloState {
    IDLE,
    ROLLING,
    SCARED,
    UNROLLING
}
