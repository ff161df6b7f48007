/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.advancement;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;

/** One player's awarded criteria of one advancement. */
public class CraftAdvancementProgress implements AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> awarded = new LinkedHashSet<>();

    public CraftAdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    /**
     * Accepts any name, unlike Bukkit, which awards only the advancement's own criteria.
     */
    public boolean awardCriteria(String criteria) { return awarded.add(criteria); }
    @Override public boolean revokeCriteria(String criteria) { return awarded.remove(criteria); }
    @Override public Collection<String> getAwardedCriteria() { return Collections.unmodifiableSet(awarded); }
}
