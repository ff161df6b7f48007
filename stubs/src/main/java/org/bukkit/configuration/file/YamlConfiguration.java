/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends MemorySection {
    private ConfigurationSection defaults;

    public YamlConfiguration() { }

    @Override protected ConfigurationSection defaults() { return defaults; }
    /**
     * Null is accepted and simply clears the defaults here; the host rejects null defaults with an
     * exception.
     */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        return new Yaml(d);
    }

    public String saveToString() {
        Map<String, Object> plain = toPlain();
        return plain.isEmpty() ? "" : yaml().dump(plain);
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        map.clear();
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), revive(e.getValue()));
    }

    @SuppressWarnings("unchecked")
    private static Object revive(Object v) {
        if (v instanceof Map<?, ?> m) {
            // Only item stacks are revived from a "==" map; the host revives any registered
            // serializable class, while here other such maps stay as plain sections.
            if ("org.bukkit.inventory.ItemStack".equals(m.get("=="))) {
                Map<String, Object> data = new LinkedHashMap<>((Map<String, Object>) m);
                data.remove("==");
                return ItemStack.deserialize(data);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), revive(e.getValue()));
            return out;
        }
        if (v instanceof List<?> l) { List<Object> out = new ArrayList<>(); for (Object o : l) out.add(revive(o)); return out; }
        return v;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            org.bukkit.Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            config.loadFromString(sb.toString());
        } catch (IOException | InvalidConfigurationException e) {
            org.bukkit.Bukkit.getLogger().severe("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
