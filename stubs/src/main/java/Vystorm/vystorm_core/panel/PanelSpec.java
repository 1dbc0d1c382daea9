/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/** A registered panel: who may open it, how it renders, and what shows where panels cannot. */
public record PanelSpec(String title, Predicate<Player> access, boolean dialogFallback,
                        Function<PanelContext, Panel> render, Consumer<Player> fallback) {
    public static Builder builder(String title) { return new Builder(title); }

    public static final class Builder {
        private final String title;
        private Predicate<Player> access = player -> true;
        private boolean dialogFallback;
        private Function<PanelContext, Panel> render;
        private Consumer<Player> fallback;

        Builder(String title) { this.title = title; }

        public Builder access(Predicate<Player> access) { this.access = access; return this; }

        public Builder dialogFallback(boolean dialogFallback) { this.dialogFallback = dialogFallback; return this; }

        public Builder render(Function<PanelContext, Panel> render) { this.render = render; return this; }

        public Builder fallback(Consumer<Player> fallback) { this.fallback = fallback; return this; }

        public PanelSpec build() { return new PanelSpec(title, access, dialogFallback, render, fallback); }
    }
}
