/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.attribute;

public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);

    double getValue();

    double getDefaultValue();
}
