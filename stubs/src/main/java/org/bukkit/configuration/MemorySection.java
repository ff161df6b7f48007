/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/** Values by key in insertion order; a '.' in a path steps into a child section. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() { root = this; fullPath = ""; }
    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** The defaults of the root, or null. */
    protected ConfigurationSection defaults() { return root == this ? null : root.defaults(); }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
        }
        return keys;
    }

    private ConfigurationSection defaultSection() {
        ConfigurationSection d = defaults();
        if (d == null || fullPath.isEmpty()) return d;
        return d.getConfigurationSection(fullPath);
    }

    public Object get(String path) { return get(path, null); }

    /**
     * Unlike the host's MemorySection, where get(path, def) returns def for a missing value and
     * ignores the root's defaults, this stub consults the root defaults first and falls back to
     * def only when they also lack the path.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object v;
        if (dot < 0) v = map.get(path);
        else v = map.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1), null) : null;
        if (v != null) return v;
        ConfigurationSection d = defaultSection();
        Object dv = d == null ? null : d.get(path);
        return dv != null ? dv : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = new MemorySection(this, head);
                map.put(head, child);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> m) {
            MemorySection s = new MemorySection(this, path);
            for (Map.Entry<?, ?> e : m.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
            map.put(path, s);
        } else map.put(path, value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    /**
     * Each non-null list element is turned into text here, whereas the host keeps only strings and
     * primitive wrappers and skips other elements.
     */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(String.valueOf(o));
        return out;
    }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack i ? i : null; }
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    /** Plain maps and lists for dumping. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Object plain(Object v) {
        if (v instanceof MemorySection s) return s.toPlain();
        if (v instanceof ItemStack i) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("==", "org.bukkit.inventory.ItemStack");
            m.putAll(i.serialize());
            return m;
        }
        if (v instanceof List<?> l) { List<Object> out = new ArrayList<>(); for (Object o : l) out.add(plain(o)); return out; }
        return v;
    }
}
