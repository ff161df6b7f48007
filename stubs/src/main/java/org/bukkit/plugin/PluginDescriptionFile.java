/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** A plug-in's plugin.yml: name, version, main class and commands. */
public final class PluginDescriptionFile implements io.papermc.paper.plugin.configuration.PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Object> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing name becomes "null" here; Bukkit throws instead.
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        Object c = map.get("commands");
        this.commands = c instanceof Map ? (Map<String, Object>) c : new LinkedHashMap<>();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMainClass() { return main; }
    public Map<String, Object> getCommands() { return commands; }
}
