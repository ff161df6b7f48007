/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package com.destroystokyo.paper.entity.villager;

import java.util.EnumMap;
import java.util.Map;

public final class Reputation {
    private final EnumMap<ReputationType, Integer> reputation;

    public Reputation() {
        this(new EnumMap<>(ReputationType.class));
    }

    public Reputation(Map<ReputationType, Integer> reputation) {
        this.reputation = new EnumMap<>(ReputationType.class);
        this.reputation.putAll(reputation);
    }

    public int getReputation(ReputationType type) {
        return reputation.getOrDefault(type, 0);
    }

    public void setReputation(ReputationType type, int value) {
        reputation.put(type, value);
    }
}
