/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.panel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * A plug-in's registered panels. Where the server's clients show dialogs, an opened panel is
 * rendered and kept open for the player; elsewhere the spec's fallback runs. The host acts on an
 * open panel by a part's id; a button with a confirm text runs on its second click in a row.
 */
public final class Panels {
    private record Open(String name, Panel panel) {}

    private final Server server;
    private final Map<String, PanelSpec> specs = new HashMap<>();
    private final Map<UUID, Open> open = new HashMap<>();
    private final Map<UUID, String> confirming = new HashMap<>();

    Panels(Server server) { this.server = server; }

    public synchronized void register(String name, PanelSpec spec) { specs.put(name, spec); }

    public PanelOpenResult open(Player player, String name) {
        PanelSpec spec;
        synchronized (this) { spec = specs.get(name); }
        if (spec == null || !spec.access().test(player)) return PanelOpenResult.NONE;
        if (!server.hasDialogs()) {
            if (spec.fallback() == null) return PanelOpenResult.NONE;
            spec.fallback().accept(player);
            return PanelOpenResult.FALLBACK;
        }
        Panel panel = spec.render().apply(new PanelContext(player));
        synchronized (this) { open.put(player.getUniqueId(), new Open(name, panel)); }
        return PanelOpenResult.PANEL;
    }

    /** Renders the panel again, when the player still has it open. */
    public void refresh(Player player, String name) {
        Open shown;
        synchronized (this) { shown = open.get(player.getUniqueId()); }
        if (shown != null && shown.name.equals(name)) open(player, name);
    }

    public synchronized Panel shown(Player player) {
        Open shown = open.get(player.getUniqueId());
        return shown == null ? null : shown.panel;
    }

    public synchronized void close(Player player) { open.remove(player.getUniqueId()); }

    public Result click(Player player, String id) {
        String pending;
        synchronized (this) { pending = confirming.remove(player.getUniqueId()); }
        return act(player, id, part -> {
            if (!(part instanceof Ui.Button button) || button.disabled()) return null;
            if (button.confirmText() == null || id.equals(pending)) return button.handler();
            // The first click of a button with a confirm text tells that text and runs nothing.
            return interaction -> {
                synchronized (this) { confirming.put(player.getUniqueId(), id); }
                player.sendMessage(button.confirmText());
                return Result.ok();
            };
        });
    }

    public Result change(Player player, String id, Object value) {
        return act(player, id, part -> switch (part) {
            case Ui.Toggle toggle when !toggle.disabled() -> a -> toggle.handler().apply(a, (Boolean) value);
            case Ui.Select select -> a -> select.handler().apply(a, (String) value);
            case Ui.ListView list -> a -> list.handler().apply(a, (String) value);
            case Ui.Tabs tabs -> a -> tabs.handler().apply(a, (String) value);
            default -> null;
        });
    }

    /** Runs the handler of the part with the id; then tells an error, renders again or closes, as asked. */
    private Result act(Player player, String id, Function<Ui.Part<?>, Function<Ui.Interaction, Result>> handler) {
        Open shown;
        synchronized (this) { shown = open.get(player.getUniqueId()); }
        Ui.Part<?> part = shown == null ? null : shown.panel.find(id);
        Function<Ui.Interaction, Result> action = part == null ? null : handler.apply(part);
        if (action == null) return Result.error("No such part: " + id);
        Ui.Interaction interaction = new Ui.Interaction(player);
        Result result = action.apply(interaction);
        if (result != null && !result.success() && result.message() != null) player.sendMessage(result.message());
        if (interaction.closing() != null) {
            close(player);
            interaction.closing().accept(player);
        } else if (interaction.refreshRequested()) {
            refresh(player, shown.name);
        }
        return result;
    }
}
