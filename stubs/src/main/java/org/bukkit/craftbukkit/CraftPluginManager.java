/* Part of the stand-in server: plug-in lookup and the event bus that calls @EventHandler methods. */
package org.bukkit.craftbukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class CraftPluginManager implements PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) { }

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(listener, m, info, plugin));
            }
        }
        handlers.sort(Comparator.comparingInt(h -> h.info().priority().ordinal()));
    }

    public void unregisterAll(Plugin plugin) {
        synchronized (this) { handlers.removeIf(h -> h.plugin() == plugin); }
    }

    /**
     * No thread check is made: the host throws when a synchronous event is called off the main
     * thread, but here any thread may call it.
     */
    public void callEvent(Event event) {
        List<Handler> copy;
        synchronized (this) { copy = new ArrayList<>(handlers); }
        for (Handler h : copy) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                System.err.println("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
