/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.attribute;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/** An attribute with a base value and no modifiers, so its value is its base value. */
public class CraftAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private final double defaultValue;
    private double baseValue;

    public CraftAttributeInstance(Attribute attribute, double defaultValue) {
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.baseValue = defaultValue;
    }

    public CraftAttributeInstance(Attribute attribute) {
        this(attribute, defaultValue(attribute));
    }

    /** Vanilla base values (a player's where players differ from mobs). */
    public static double defaultValue(Attribute attribute) {
        return switch (attribute) {
            case MAX_HEALTH -> 20.0;
            case MOVEMENT_SPEED -> 0.1;
            case LUCK, WATER_MOVEMENT_EFFICIENCY -> 0.0;
            case SCALE -> 1.0;
            case GRAVITY -> 0.08;
            case JUMP_STRENGTH -> 0.42;
            case BLOCK_INTERACTION_RANGE -> 4.5;
            case ENTITY_INTERACTION_RANGE -> 3.0;
            case SUBMERGED_MINING_SPEED -> 0.2;
        };
    }

    @Override public double getBaseValue() { return baseValue; }
    @Override public void setBaseValue(double value) { this.baseValue = value; }
    /**
     * Not clamped to the attribute's range as the server's value is.
     */
    @Override public double getValue() { return baseValue; }
    @Override public double getDefaultValue() { return defaultValue; }

    @Override
    public String toString() { return "CraftAttributeInstance{" + attribute + "=" + baseValue + "}"; }
}
