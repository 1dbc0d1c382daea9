/*
 * Lets each feature register event handlers by stage without caring whether Core is present. Each
 * call tries Core first. If Core is absent or refuses, the handler becomes a Bukkit listener at
 * the stage's priority. The choice is made per handler, so one plugin can end up with a mix of
 * both.
 */
package at.pelnolin.vystormveins;

import java.util.function.Consumer;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Registers event handlers at a named stage: through Vystorm Core's ordered handlers when
 * Core is available, as plain Bukkit listeners otherwise.
 */
final class EventOrder {
    /** Handler stages, each with the Bukkit priority used for a plain listener. */
    enum Stage {
        PROTECT(EventPriority.LOW),
        ADJUST(EventPriority.NORMAL),
        ACT(EventPriority.HIGH),
        FINISH(EventPriority.HIGHEST),
        OBSERVE(EventPriority.MONITOR);

        private final EventPriority bukkit;
        Stage(EventPriority bukkit) { this.bukkit = bukkit; }

        EventPriority bukkit() { return bukkit; }
    }

    /**
     * One empty listener instance owns every fallback registration, and the executors do the
     * actual work.
     */
    private static final Listener LISTENER = new Listener() {};
    private final Plugin plugin;
    /** Null without a usable Vystorm Core: handlers then run as plain listeners. */
    private final CoreLink core;

    EventOrder(Plugin plugin, CoreLink core) {
        this.plugin = plugin;
        this.core = core;
    }

    /** Whether Core is present, i.e. ordered handling is in effect. */
    boolean ordered() { return core != null; }

    /** Register a handler that skips cancelled events. */
    <E extends Event> void handle(Class<E> type, Stage stage, Consumer<? super E> handler) {
        handle(type, stage, false, handler);
    }

    /**
     * Register a handler at the given stage.
     *
     * @param receiveCancelled whether the handler also receives events already cancelled
     */
    <E extends Event> void handle(Class<E> type, Stage stage, boolean receiveCancelled,
                                  Consumer<? super E> handler) {
        if (core != null) {
            // A missing or incompatible Core falls back to a plain listener.
            try {
                core.handle(plugin, type, stage, receiveCancelled, handler);
                return;
            } catch (RuntimeException | LinkageError unavailable) {
                plugin.getLogger().warning("Vystorm Core could not take the "
                        + type.getSimpleName() + " handler (" + unavailable
                        + "); it runs as a plain listener.");
            }
        }
        plugin.getServer().getPluginManager().registerEvent(
                type, LISTENER, stage.bukkit(),
                (listener, event) -> {
                    // Guards the cast, because the executor receives a plain Event.
                    if (type.isInstance(event)) {
                        handler.accept(type.cast(event));
                    }
                },
                plugin, !receiveCancelled);
    }
}
