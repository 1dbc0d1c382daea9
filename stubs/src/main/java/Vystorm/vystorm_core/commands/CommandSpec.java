/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.commands;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** A command tree: name, aliases, permission, who may run it, when it shows, and its subcommands. */
public record CommandSpec(String name, List<String> aliases, String permission, boolean playerOnly,
                          BooleanSupplier visible, Consumer<Context> executes, Map<String, CommandSpec> subs) {
    /** What a running command gets: its sender. */
    public record Context(CommandSender sender) {
        public Player player() { return (Player) sender; }
    }

    public static Builder command(String name) { return new Builder(name); }

    public static final class Builder {
        private final String name;
        private List<String> aliases = List.of();
        private String permission;
        private boolean playerOnly;
        private BooleanSupplier visible = () -> true;
        private Consumer<Context> executes;
        private final Map<String, CommandSpec> subs = new LinkedHashMap<>();

        Builder(String name) { this.name = name; }

        public Builder aliases(String... aliases) { this.aliases = List.of(aliases); return this; }

        public Builder permission(String permission) { this.permission = permission; return this; }

        public Builder playerOnly() { playerOnly = true; return this; }

        public Builder hidden() { visible = () -> false; return this; }

        public Builder visibleWhen(BooleanSupplier visible) { this.visible = visible; return this; }

        public Builder executes(Consumer<Context> executes) { this.executes = executes; return this; }

        public Builder sub(String name, UnaryOperator<Builder> sub) {
            subs.put(name, sub.apply(new Builder(name)).build());
            return this;
        }

        public CommandSpec build() {
            return new CommandSpec(name, aliases, permission, playerOnly, visible, executes, Collections.unmodifiableMap(subs));
        }
    }
}
