/* Part of the stand-in server: in-memory implementation of the stand-in API type it implements. */
package org.bukkit.craftbukkit.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class CraftPersistentDataContainer implements PersistentDataContainer {
    private static final PersistentDataAdapterContext CONTEXT = CraftPersistentDataContainer::new;
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public CraftPersistentDataContainer() {
    }

    public CraftPersistentDataContainer(CraftPersistentDataContainer other) {
        if (other != null) values.putAll(other.values);
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        P primitive = type.toPrimitive(value, CONTEXT);
        if (!type.getPrimitiveType().isInstance(primitive))
            throw new IllegalArgumentException("Value " + primitive + " is not a " + type.getPrimitiveType().getName());
        values.put(key, primitive);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v))
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(v), CONTEXT);
    }

    public boolean isEmpty() { return values.isEmpty(); }

    /** Entries as "namespace:key|Type|value" strings, for YAML storage. */
    public List<String> serialize() {
        // The real container serializes to a map of key to value; this list-of-strings form is
        // read only by deserialize below.
        List<String> out = new ArrayList<>();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            out.add(e.getKey().asString() + "|" + e.getValue().getClass().getSimpleName() + "|" + e.getValue());
        }
        return out;
    }

    public static CraftPersistentDataContainer deserialize(List<?> entries) {
        CraftPersistentDataContainer pdc = new CraftPersistentDataContainer();
        if (entries == null) return pdc;
        for (Object o : entries) {
            String[] parts = String.valueOf(o).split("\\|", 3);
            if (parts.length < 3) continue;
            String v = parts[2];
            // Only the six numeric class names are parsed back; a value of any other type, such as
            // a byte array, returns as its text, while the real container keeps its tag types
            // across a round trip.
            Object value = switch (parts[1]) {
                case "Byte" -> Byte.valueOf(v);
                case "Short" -> Short.valueOf(v);
                case "Integer" -> Integer.valueOf(v);
                case "Long" -> Long.valueOf(v);
                case "Float" -> Float.valueOf(v);
                case "Double" -> Double.valueOf(v);
                default -> v;
            };
            pdc.values.put(NamespacedKey.fromString(parts[0]), value);
        }
        return pdc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftPersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return "CraftPersistentDataContainer" + values; }
}
