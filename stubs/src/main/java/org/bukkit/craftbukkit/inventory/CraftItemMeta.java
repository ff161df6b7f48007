/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.enchantments.CraftEnchantment;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftItemMeta implements ItemMeta {
    protected Component displayName;
    protected List<Component> lore;
    protected CraftPersistentDataContainer persistentData = new CraftPersistentDataContainer();
    protected Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public CraftItemMeta() {
    }

    /** The meta kind the real server gives a stack of this material. */
    public static CraftItemMeta forMaterial(Material type) {
        if (type == null || type.isAir()) return null;
        // Only these four materials get a special meta kind and every other non-air material gets
        // plain meta, whereas the real item factory also gives kinds such as book, skull and
        // leather armour meta.
        return switch (type.name()) {
            case "POTION", "SPLASH_POTION", "LINGERING_POTION", "TIPPED_ARROW" -> new CraftPotionMeta();
            default -> new CraftItemMeta();
        };
    }

    /** A copy of this meta in the kind that fits the given material (data the kind can't hold is dropped). */
    public CraftItemMeta asMetaFor(Material type) {
        CraftItemMeta target = forMaterial(type);
        if (target == null) return null;
        if (target.getClass() == getClass()) return clone();
        target.copyFrom(this);
        return target;
    }

    protected void copyFrom(CraftItemMeta other) {
        displayName = other.displayName;
        lore = other.lore == null ? null : new ArrayList<>(other.lore);
        persistentData = new CraftPersistentDataContainer(other.persistentData);
        enchantments = new LinkedHashMap<>(other.enchantments);
    }

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public Component displayName() { return displayName; }

    @Override
    public void displayName(Component displayName) { this.displayName = displayName; }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public CraftPersistentDataContainer getPersistentDataContainer() { return persistentData; }

    public int getEnchantLevel(Enchantment ench) { return enchantments.getOrDefault(ench, 0); }

    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) return false;
        Integer old = enchantments.put(ench, level);
        return old == null || old != level;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && persistentData.isEmpty() && enchantments.isEmpty();
    }

    @Override
    public CraftItemMeta clone() {
        try {
            CraftItemMeta copy = (CraftItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.persistentData = new CraftPersistentDataContainer(persistentData);
            copy.enchantments = new LinkedHashMap<>(enchantments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static final net.kyori.adventure.text.serializer.gson.GsonComponentSerializer JSON =
            net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson();

    /** Text as written by serialize (JSON), or legacy section-coded text. */
    private static Component fromText(String text) {
        return text.startsWith("{") ? JSON.deserialize(text)
                : net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().deserialize(text);
    }

    /** Writes the meta into the YAML form of an item stack. */
    public void serialize(Map<String, Object> out) {
        if (displayName != null) out.put("display-name", JSON.serialize(displayName));
        if (lore != null) out.put("lore", lore.stream().map(JSON::serialize).toList());
        if (!enchantments.isEmpty()) {
            // Enchantments are written as a list of "namespace:key=level" strings and persistent
            // data as a list, where the real server writes maps; deserialize here reads only
            // lists, so those maps from a real server's YAML are skipped.
            out.put("enchants", enchantments.entrySet().stream()
                    .map(e -> e.getKey().getKey().asString() + "=" + e.getValue()).toList());
        }
        if (!persistentData.isEmpty()) out.put("PublicBukkitValues", persistentData.serialize());
    }

    /** Reads what {@link #serialize} wrote. */
    public void deserialize(Map<String, Object> in) {
        Object name = in.get("display-name");
        if (name != null) displayName = fromText(String.valueOf(name));
        if (in.get("lore") instanceof List<?> lines) {
            List<Component> list = new ArrayList<>();
            for (Object line : lines) list.add(fromText(String.valueOf(line)));
            lore(list);
        }
        if (in.get("enchants") instanceof List<?> ench) {
            for (Object o : ench) {
                String[] p = String.valueOf(o).split("=", 2);
                Enchantment enchantment = CraftEnchantment.byKey(NamespacedKey.fromString(p[0]));
                if (enchantment != null && p.length == 2) enchantments.put(enchantment, Integer.parseInt(p[1].trim()));
            }
        }
        if (in.get("PublicBukkitValues") instanceof List<?> pdc) persistentData = CraftPersistentDataContainer.deserialize(pdc);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        CraftItemMeta m = (CraftItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && persistentData.equals(m.persistentData) && enchantments.equals(m.enchantments);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, persistentData, enchantments); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", pdc=" + persistentData
                + ", enchants=" + enchantments + "}";
    }
}
