/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
}
