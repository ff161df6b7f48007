/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;

public class SlimeWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher {
    private int size = 1;

    public SlimeWatcher(Disguise disguise) {
        super(disguise);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
