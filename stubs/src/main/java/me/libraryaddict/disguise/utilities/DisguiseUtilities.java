/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.utilities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.libraryaddict.disguise.disguisetypes.Disguise;

/** Holds the active disguise of each disguised entity. */
public class DisguiseUtilities {
    private static final Map<UUID, Disguise> DISGUISES = new ConcurrentHashMap<>();

    /** Registers the disguise; returns the one it replaced, if any. */
    public static Disguise addDisguise(UUID entityId, Disguise disguise) {
        return DISGUISES.put(entityId, disguise);
    }

    public static boolean removeDisguise(UUID entityId, Disguise disguise) {
        return DISGUISES.remove(entityId, disguise);
    }

    public static Disguise getMainDisguise(UUID entityId) {
        return DISGUISES.get(entityId);
    }
}
