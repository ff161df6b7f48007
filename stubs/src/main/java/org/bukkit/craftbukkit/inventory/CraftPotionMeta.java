/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.potion.CraftPotionEffectType;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CraftPotionMeta extends CraftItemMeta implements PotionMeta {
    private List<PotionEffect> customEffects = new ArrayList<>();

    @Override
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        // Null throws NullPointerException here, whereas the real meta checks with Guava
        // Preconditions and throws IllegalArgumentException.
        Objects.requireNonNull(effect, "Potion effect cannot be null");
        for (int i = 0; i < customEffects.size(); i++) {
            PotionEffect old = customEffects.get(i);
            if (!old.getType().equals(effect.getType())) continue;
            if (!overwrite) return false;
            if (old.getAmplifier() == effect.getAmplifier() && old.getDuration() == effect.getDuration()
                    && old.isAmbient() == effect.isAmbient()) return false;
            customEffects.set(i, effect);
            return true;
        }
        customEffects.add(effect);
        return true;
    }

    @Override
    protected void copyFrom(CraftItemMeta other) {
        super.copyFrom(other);
        if (other instanceof CraftPotionMeta p) customEffects = new ArrayList<>(p.customEffects);
    }

    @Override
    public boolean isEmpty() { return super.isEmpty() && customEffects.isEmpty(); }

    @Override
    public CraftPotionMeta clone() {
        CraftPotionMeta copy = (CraftPotionMeta) super.clone();
        copy.customEffects = new ArrayList<>(customEffects);
        return copy;
    }

    @Override
    public void serialize(Map<String, Object> out) {
        super.serialize(out);
        if (!customEffects.isEmpty()) {
            // Each effect becomes one comma-joined string of key, duration, amplifier, ambient,
            // particles and icon, whereas the real meta writes each PotionEffect in its own
            // serialized map form.
            out.put("custom-effects", customEffects.stream().map(e -> e.getType().getKey().asString() + ","
                    + e.getDuration() + "," + e.getAmplifier() + "," + e.isAmbient() + "," + e.hasParticles() + ","
                    + e.hasIcon()).toList());
        }
    }

    @Override
    public void deserialize(Map<String, Object> in) {
        super.deserialize(in);
        if (in.get("custom-effects") instanceof List<?> effects) {
            for (Object o : effects) {
                String[] p = String.valueOf(o).split(",");
                if (p.length < 6) continue;
                PotionEffectType type = CraftPotionEffectType.byKey(NamespacedKey.fromString(p[0]));
                if (type == null) continue;
                customEffects.add(new PotionEffect(type, Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        Boolean.parseBoolean(p[3]), Boolean.parseBoolean(p[4]), Boolean.parseBoolean(p[5])));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && customEffects.equals(((CraftPotionMeta) o).customEffects);
    }

    @Override
    public int hashCode() { return 31 * super.hashCode() + customEffects.hashCode(); }
}
