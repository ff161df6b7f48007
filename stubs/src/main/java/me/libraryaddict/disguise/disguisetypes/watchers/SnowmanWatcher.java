/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;

public class SnowmanWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher {
    private boolean derp;

    public SnowmanWatcher(Disguise disguise) {
        super(disguise);
    }

    public boolean isDerp() {
        return derp;
    }

    public void setDerp(boolean derp) {
        this.derp = derp;
    }
}
