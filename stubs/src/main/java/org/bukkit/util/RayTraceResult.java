/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

/**
 * Unlike Bukkit, no getHitBlockFace getter is offered here, though the face is stored.
 */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition) { this(hitPosition, null, null, null); }
    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace face) { this(hitPosition, hitBlock, face, null); }
    public RayTraceResult(Vector hitPosition, Entity hitEntity, BlockFace face) { this(hitPosition, null, face, hitEntity); }

    private RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace face, Entity hitEntity) {
        this.hitPosition = hitPosition; this.hitBlock = hitBlock; this.hitBlockFace = face; this.hitEntity = hitEntity;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public Entity getHitEntity() { return hitEntity; }
}
