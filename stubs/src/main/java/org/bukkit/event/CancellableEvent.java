/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event;

/** The stand-in's common base of the cancellable events. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
