/* Part of the stand-in server: the handle behind a stand-in entity (ProtocolLib looks for its package). */
package net.minecraft.world.entity;

public class Entity {
    private final java.util.UUID id;

    public Entity(java.util.UUID id) { this.id = id; }
}
