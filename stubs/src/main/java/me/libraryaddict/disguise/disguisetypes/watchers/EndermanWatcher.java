/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import me.libraryaddict.disguise.disguisetypes.Disguise;

public class EndermanWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher {
    private boolean aggressive;
    private WrappedBlockState heldBlock;

    public EndermanWatcher(Disguise disguise) {
        super(disguise);
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public void setHeldBlock(WrappedBlockState heldBlock) {
        this.heldBlock = heldBlock;
    }
}
