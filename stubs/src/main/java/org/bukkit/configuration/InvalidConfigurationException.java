/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
}
