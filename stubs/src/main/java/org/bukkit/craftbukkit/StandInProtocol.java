/* Part of the stand-in server: ProtocolLib's manager without a network; it keeps the listeners. */
package org.bukkit.craftbukkit;

import com.comphenix.protocol.AsynchronousManager;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.NetworkMarker;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.PacketConstructor;
import com.comphenix.protocol.injector.netty.WirePacket;
import com.comphenix.protocol.utility.MinecraftVersion;
import com.google.common.collect.ImmutableSet;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Keeps packet listeners in a synchronized list, and its packet, entity, filter, version and async
 * methods throw instead of using a network. install puts one instance into ProtocolLibrary's
 * private static field named manager by reflection.
 */
public final class StandInProtocol implements ProtocolManager {
    private final List<PacketListener> listeners = new ArrayList<>();

    static void install() {
        try {
            Field f = ProtocolLibrary.class.getDeclaredField("manager");
            f.setAccessible(true);
            f.set(null, new StandInProtocol());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UnsupportedOperationException noNetwork() {
        return new UnsupportedOperationException("no network in the stand-in server");
    }

    public synchronized ImmutableSet<PacketListener> getPacketListeners() { return ImmutableSet.copyOf(listeners); }
    public synchronized void addPacketListener(PacketListener listener) { listeners.add(listener); }
    public synchronized void removePacketListener(PacketListener listener) { listeners.remove(listener); }
    public synchronized void removePacketListeners(Plugin plugin) { listeners.removeIf(l -> l.getPlugin() == plugin); }
    public boolean isClosed() { return false; }

    public int getProtocolVersion(Player player) { throw noNetwork(); }
    /**
     * ProtocolLib would deliver the packet to the player, but here every send, receive and
     * broadcast throws UnsupportedOperationException.
     */
    public void sendServerPacket(Player p, PacketContainer packet) { throw noNetwork(); }
    public void sendServerPacket(Player p, PacketContainer packet, boolean filters) { throw noNetwork(); }
    public void sendServerPacket(Player p, PacketContainer packet, NetworkMarker marker, boolean filters) { throw noNetwork(); }
    public void sendWirePacket(Player p, int id, byte[] bytes) { throw noNetwork(); }
    public void sendWirePacket(Player p, WirePacket packet) { throw noNetwork(); }
    public void receiveClientPacket(Player p, PacketContainer packet) { throw noNetwork(); }
    public void receiveClientPacket(Player p, PacketContainer packet, boolean filters) { throw noNetwork(); }
    public void receiveClientPacket(Player p, PacketContainer packet, NetworkMarker marker, boolean filters) { throw noNetwork(); }
    public void broadcastServerPacket(PacketContainer packet) { throw noNetwork(); }
    public void broadcastServerPacket(PacketContainer packet, Entity entity, boolean self) { throw noNetwork(); }
    public void broadcastServerPacket(PacketContainer packet, Location origin, int maxDistance) { throw noNetwork(); }
    public void broadcastServerPacket(PacketContainer packet, Collection<? extends Player> targets) { throw noNetwork(); }
    public PacketContainer createPacket(PacketType type) { throw noNetwork(); }
    public PacketContainer createPacket(PacketType type, boolean forceDefaults) { throw noNetwork(); }
    public PacketConstructor createPacketConstructor(PacketType type, Object... arguments) { throw noNetwork(); }
    public void updateEntity(Entity entity, List<Player> observers) { throw noNetwork(); }
    public Entity getEntityFromID(World container, int id) { throw noNetwork(); }
    public List<Player> getEntityTrackers(Entity entity) { throw noNetwork(); }
    public Set<PacketType> getSendingFilterTypes() { throw noNetwork(); }
    public Set<PacketType> getReceivingFilterTypes() { throw noNetwork(); }
    public MinecraftVersion getMinecraftVersion() { throw noNetwork(); }
    public AsynchronousManager getAsynchronousManager() { throw noNetwork(); }
    public void verifyWhitelist(PacketListener listener, ListeningWhitelist whitelist) { }
}
