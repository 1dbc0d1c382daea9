/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Keeps the plug-ins and their event handlers, and calls handlers in priority order. */
public final class PluginManager {
    private record Registration(Class<? extends Event> type, EventPriority priority, boolean ignoreCancelled,
                                Plugin plugin, EventExecutor executor, Listener listener) {}

    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /**
     * This stub registers even for a disabled plug-in, while Bukkit throws
     * IllegalPluginAccessException.
     */
    public synchronized void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                                           EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registration(type, priority, ignoreCancelled, plugin, executor, listener));
        registrations.sort(Comparator.comparing(Registration::priority));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned, while Bukkit also scans the
        // listener class's own non-public methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            @SuppressWarnings("unchecked")
            Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
            registerEvent(type, listener, handler.priority(), (owner, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(owner, event);
                } catch (InvocationTargetException failure) {
                    throw failure.getCause() instanceof Exception cause ? cause : failure;
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    /** Hands the event to every enabled plug-in's handlers of its type, LOW first, MONITOR last. */
    public <E extends Event> E callEvent(E event) {
        // No thread check is made, while Bukkit throws IllegalStateException when a synchronous
        // event is called off the main thread.
        List<Registration> handlers;
        synchronized (this) {
            handlers = registrations.stream().filter(r -> r.type.isInstance(event)).toList();
        }
        for (Registration registration : handlers) {
            if (!registration.plugin.isEnabled()) continue;
            if (registration.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                registration.executor.execute(registration.listener, event);
            } catch (Exception failure) {
                registration.plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName(), failure);
            }
        }
        return event;
    }

    public synchronized void unregister(Plugin plugin) { registrations.removeIf(r -> r.plugin == plugin); }

    public synchronized void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }

    public synchronized List<Plugin> getPlugins() { return List.copyOf(plugins.values()); }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }
}
