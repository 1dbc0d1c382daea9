/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Ordered handlers: one server listener per event type runs every handler of that type in stage
 * order, skipping a cancelled event for handlers that did not ask for cancelled ones.
 */
public final class Stages {
    private record Handler(Plugin plugin, Class<? extends Event> type, EventStage stage, boolean receiveCancelled,
                           Consumer<Object> body) {}

    private final Plugin core;
    private final List<Handler> handlers = new ArrayList<>();
    private final Set<Class<?>> listening = new HashSet<>();
    private final Listener listener = new Listener() {};

    public Stages(Plugin core) { this.core = core; }

    @SuppressWarnings("unchecked")
    public synchronized <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage,
                                                      boolean receiveCancelled, Consumer<? super E> handler) {
        handlers.add(new Handler(plugin, type, stage, receiveCancelled, event -> handler.accept((E) event)));
        handlers.sort(Comparator.comparing(Handler::stage));
        if (listening.add(type)) {
            core.getServer().getPluginManager().registerEvent(type, listener, EventPriority.NORMAL,
                    (ignored, event) -> run(type, event), core, false);
        }
    }

    private void run(Class<?> type, Event event) {
        List<Handler> due;
        synchronized (this) { due = handlers.stream().filter(h -> h.type == type).toList(); }
        for (Handler handler : due) {
            if (!handler.plugin.isEnabled()) continue;
            if (!handler.receiveCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.body.accept(event);
            } catch (RuntimeException failure) {
                handler.plugin.getLogger().log(Level.SEVERE, "Handler for " + event.getEventName() + " failed", failure);
            }
        }
    }
}
