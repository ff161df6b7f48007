/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;

public class StriderWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.AgeableWatcher {
    private boolean saddled;

    public StriderWatcher(Disguise disguise) {
        super(disguise);
    }

    public boolean isSaddled() {
        return saddled;
    }
}
