/* Part of the stand-in server: ProtocolLib's manager without a network; it keeps the listeners. */
package org.bukkit.craftbukkit;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketListener;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class StandInProtocol {
    private static final List<PacketListener> LISTENERS = new ArrayList<>();

    private StandInProtocol() { }

    public static List<PacketListener> listeners() { return LISTENERS; }

    static void install() {
        LISTENERS.clear();
        ProtocolManager manager = (ProtocolManager) Proxy.newProxyInstance(StandInProtocol.class.getClassLoader(),
                new Class<?>[] {ProtocolManager.class}, (self, method, args) -> switch (method.getName()) {
                    case "addPacketListener" -> { LISTENERS.add((PacketListener) args[0]); yield null; }
                    case "removePacketListener" -> { LISTENERS.remove(args[0]); yield null; }
                    case "removePacketListeners" -> { LISTENERS.removeIf(l -> l.getPlugin() == args[0]); yield null; }
                    case "getPacketListeners" -> List.copyOf(LISTENERS);
                    case "hashCode" -> System.identityHashCode(self);
                    case "equals" -> self == args[0];
                    case "toString" -> "StandInProtocolManager";
                    default -> throw new UnsupportedOperationException("no network in the stand-in server: " + method.getName());
                });
        try {
            Field f = ProtocolLibrary.class.getDeclaredField("manager");
            f.setAccessible(true);
            f.set(null, manager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
