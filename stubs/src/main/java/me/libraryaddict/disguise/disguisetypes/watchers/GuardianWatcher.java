/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;

public class GuardianWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher {
    private int target;

    public GuardianWatcher(Disguise disguise) {
        super(disguise);
    }

    public void setTarget(int target) {
        this.target = target;
    }
}
