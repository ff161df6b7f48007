/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    boolean revokeCriteria(String criteria);

    Collection<String> getAwardedCriteria();
}
