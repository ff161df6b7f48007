/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package io.github.retrooper.packetevents.util;

public class SpigotConversionUtil {
}
