/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package com.destroystokyo.paper.entity.villager;

public enum ReputationType {
    MAJOR_NEGATIVE,
    MINOR_NEGATIVE,
    MINOR_POSITIVE,
    MAJOR_POSITIVE,
    TRADING
}
