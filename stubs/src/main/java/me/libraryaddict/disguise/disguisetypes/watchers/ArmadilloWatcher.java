/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import com.github.retrooper.packetevents.protocol.entity.armadillo.ArmadilloState;
import me.libraryaddict.disguise.disguisetypes.Disguise;

public class ArmadilloWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.AgeableWatcher {
    private ArmadilloState state = ArmadilloState.IDLE;

    public ArmadilloWatcher(Disguise disguise) {
        super(disguise);
    }

    public void setState(ArmadilloState state) {
        this.state = state;
    }
}
