/*
 * Shows scanned ore data as a panel with a chunk list, an ore filter and a detail column, plus a
 * separate "my-mining" panel; each registered spec falls back to the chest menu. open stores the
 * player's OreMapMenu.View and a selected row id in two per-player maps and then opens NAME.
 * render reads both back, turns the view into an Overview and passes it, with an Actions object
 * bound to that view, to the static panel builder. Most actions re-check access and that the
 * stored view is still the bound one, so buttons from a replaced view fail with the expired
 * message. forget and clear drop the per-player state, and updateCountdown re-renders once a
 * second while a cooldown runs.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The ore map panel: a <b>Map</b> tab (chunk list, filter and detail) and a <b>My mining</b> tab
 * (vein-mining, Journal and claim). "My mining" can also be opened on its own.
 */
final class OreMapPanel implements OreMapMenu.Screen {

    /**
     * Registration key shared by the constructor, open and the countdown refresh; all three must
     * use the same value or refresh and open would target another panel.
     */
    static final String NAME = "ore-map";

    private final VeinsPlugin plugin;
    private final OreMapMenu menu;
    private final Panels panels;
    /**
     * Per-player view behind the map panel; identity (==) comparisons against this entry decide
     * whether a queued refresh or a button action still belongs to the current view, so replacing
     * the entry in open invalidates older actions.
     */
    private final Map<UUID, OreMapMenu.View> views = new HashMap<>();
    /**
     * Per-player selected row id, a tile index as a decimal string; panel() matches it against row
     * ids by string equality and uses the first row when nothing matches.
     */
    private final Map<UUID, String> selected = new HashMap<>();

    /**
     * Registers both specs once on the Panels obtained for this plugin; the map spec's access
     * predicate needs the plugin enabled, the map feature enabled and the map permission, the same
     * conditions access() re-checks for each click.
     */
    OreMapPanel(VeinsPlugin plugin, OreMapMenu menu, PanelsInterface panelsPart) {
        this.plugin = plugin;
        this.menu = menu;
        this.panels = panelsPart.of(plugin);
        panels.register(
                NAME,
                PanelSpec.builder(plugin.texts().ref("map-menu-title"))
                        .access(player -> plugin.isEnabled() && plugin.oreMap().enabled()
                                && player.hasPermission("vystormveins.map"))
                        .dialogFallback(true)
                        .render(this::render)
                        // Without a panel the chest menu is shown instead.
                        .fallback(player -> {
                            // A player with no stored view gets a fresh chest menu; otherwise the
                            // same stored view is handed to the chest form.
                            var view = views.get(player.getUniqueId());
                            if (view == null) menu.openChest(player);
                            else menu.showChest(player, view);
                        })
                        .build());
        // The miner's own tab, also openable on its own.
        panels.register(
                "my-mining",
                PanelSpec.builder(plugin.texts().ref("mine-tab"))
                        .access(menu::canMine)
                        .dialogFallback(true)
                        .render(ctx -> {
                            // Builds a fresh MyMining model on each render and binds
                            // actions(null): this page only wires veinMining and release, and
                            // neither of those reads the bound view.
                            Player player = ctx.player();
                            Texts texts = (key, tokens) -> plugin.texts().component(player, key, tokens);
                            return Panel.page(texts.text("mine-tab"))
                                    .size(Panel.Size.LARGE)
                                    .child(mine(MyMining.of(plugin, player), texts, actions(null))
                                            .scrollY(320))
                                    .footer(Ui.button("hub")
                                            .label(texts.text("map-hub"))
                                            .onClick(a -> { a.closeAndThen(menu::hub); return Result.ok(); }));
                        })
                        .fallback(menu::mineChest)
                        .build());
    }

    /** {@inheritDoc} */
    @Override
    public boolean openMine(Player player) {
        // Any open result other than PanelOpenResult.NONE counts as success, so callers see false
        // only when nothing was opened.
        return panels.open(player, "my-mining") != PanelOpenResult.NONE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean open(Player player, OreMapMenu.View view) {
        // The view and the preselected id must be stored before opening, because render and the
        // fallback read them from the maps rather than taking them as arguments.
        views.put(player.getUniqueId(), view);
        // Preselect the scan origin tile.
        selected.put(player.getUniqueId(), Integer.toString(OreMap.CENTRE));
        return panels.open(player, NAME) != PanelOpenResult.NONE;
    }

    /**
     * Keeps a visible cooldown ticking: while a cooldown remains, the panel is refreshed once a
     * second as long as the player is online and still on this view.
     */
    private void updateCountdown(Player player, OreMapMenu.View view) {
        // At most one pending task per view: the flag blocks rescheduling while a task is queued,
        // and nothing is scheduled once remaining reaches 0, so the loop stops when the cooldown
        // runs out.
        if (view.cooldownRefreshScheduled || menu.remaining(player) == 0) return;
        view.cooldownRefreshScheduled = true;
        // After 20 ticks (one second at the normal tick rate) the flag is cleared before
        // refreshing, so the next render can schedule the following tick; the refresh is skipped
        // when the player has left or a newer view has replaced this one.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            view.cooldownRefreshScheduled = false;
            if (player.isOnline() && views.get(player.getUniqueId()) == view) {
                panels.refresh(player, NAME);
            }
        }, 20L);
    }

    @Override
    public void forget(UUID player) {
        // Once the view entry is gone, a pending countdown task finds no matching view and does
        // not refresh.
        views.remove(player);
        selected.remove(player);
    }

    @Override
    public void clear() {
        // Drops the state of every player, with the same effect on pending countdown tasks as
        // forget.
        views.clear();
        selected.clear();
    }

    /**
     * Builds the panel from the stored view, or a refresh prompt when there is no view or it is no
     * longer allowed.
     */
    Panel render(PanelContext ctx) {
        Player player = ctx.player();
        var view = views.get(player.getUniqueId());
        Texts texts = (key, args) -> plugin.texts().component(player, key, args);
        // A missing view (never opened, forgotten or cleared) or one that menu.allowed rejects
        // yields only the expired notice and a refresh button.
        if (view == null || !menu.allowed(player, view)) {
            return Panel.page(texts.text("map-menu-title"))
                    .child(Ui.text(texts.text("map-panel-expired")))
                    .footer(Ui.button("refresh")
                            .label(texts.text("map-refresh"))
                            .onClick(a -> {
                                // re-check access before scanning again
                                Result checked = access(a.player());
                                // menu.open runs only after access succeeds; the checked Result is
                                // returned either way, so a denial's error text reaches the
                                // caller.
                                if (checked.success()) menu.open(a.player());
                                return checked;
                            }));
        }
        // Called on every render so that a running cooldown keeps the footer label counting down.
        updateCountdown(player, view);
        return panel(overview(player, view, texts), texts, actions(view));
    }

    /** Builds the panel model from the view. */
    private Overview overview(Player player, OreMapMenu.View view, Texts texts) {
        // Each tile becomes a Row whose id is its list index as a string; select and describe
        // later parse that id back through slot().
        List<Row> rows = new ArrayList<>();
        for (int index = 0; index < view.tiles.size(); index++) {
            OreMap.Tile tile = view.tiles.get(index);
            // dominant is the family tile.shown picks for the current filter; null means there is
            // nothing to show for this tile under that filter.
            String dominant = tile.shown(view.filter);
            // Subtitle precedence: an unloaded tile shows the restricted or unloaded text; a
            // loaded tile with no dominant family gets menu.emptyLabel; otherwise the dominant
            // ore's name and count, using the map-here key when OreMapMenu.here holds for the
            // tile.
            Component subtitle = !tile.loaded()
                    ? texts.text(tile.restricted() ? "map-restricted" : "map-unloaded")
                    : dominant == null
                    ? menu.emptyLabel(player, tile, OreMapMenu.here(player, tile), view.filter)
                    : texts.text(OreMapMenu.here(player, tile) ? "map-here" : "map-tile",
                            plugin.oreName(player, dominant), tile.count(dominant));
            // LinkedHashMap keeps the iteration order of tile.ores() for the detail list; keys are
            // display names, not family ids.
            Map<String, Integer> ores = new LinkedHashMap<>();
            tile.ores().forEach((family, count) -> ores.put(plugin.oreName(player, family), count));
            // Icon choice mirrors the subtitle: black glass pane when unloaded, a plain map when
            // there is no dominant family, otherwise that family's icon.
            rows.add(new Row(
                    Integer.toString(index),
                    texts.text(index == OreMap.CENTRE
                            ? "scan-origin" : "map-tile-chunk", tile.chunkX(), tile.chunkZ()),
                    subtitle,
                    !tile.loaded() ? Material.BLACK_STAINED_GLASS_PANE
                            : dominant == null ? Material.MAP : OreMap.icon(dominant),
                    tile.loaded(),
                    ores));
        }
        // Family id to display name for the filter options, in the order OreMap.families returns
        // them.
        Map<String, String> families = new LinkedHashMap<>();
        OreMap.families(view.tiles).forEach(family -> families.put(family, plugin.oreName(player, family)));
        // The active filter is added even when the current tiles no longer contain it, so the
        // select can still show it as the chosen option.
        if (view.filter != null) families.putIfAbsent(view.filter, plugin.oreName(player, view.filter));
        // cooldownSeconds is read from menu.remaining at render time; the footer label changes
        // only when a later render reads it again.
        return new Overview(rows, families, view.filter,
                selected.get(player.getUniqueId()), view.fromY, view.toY, menu.remaining(player),
                MyMining.of(plugin, player));
    }

    /** Whether the panel may still serve anything — permission, map switch, plugin and player live. */
    private Result access(Player player) {
        // Checks run in order: permission, map switch, then plugin and player liveness; the first
        // failing check decides which word is shown.
        if (!player.hasPermission("vystormveins.map")) return Result.error(plugin.word(player, "denied"));
        if (!plugin.oreMap().enabled()) return Result.error(plugin.word(player, "map-off"));
        return plugin.isEnabled() && player.isOnline()
                ? Result.ok() : Result.error(plugin.word(player, "map-panel-expired"));
    }

    /** Panel actions bound to the given view. */
    private Actions actions(OreMapMenu.View view) {
        // A new Actions is created for every render and captures that render's view; current()
        // compares the stored view against this capture.
        return new Actions() {
            @Override
            public Result check(Player player) {
                return OreMapPanel.this.access(player);
            }

            // Combines the general access check with the requirement that the bound view is still
            // stored and still allowed.
            private Result current(Player player) {
                var checked = check(player);
                if (!checked.success()) return checked;
                // The stored view must still be this one and still be allowed.
                return views.get(player.getUniqueId()) == view && menu.allowed(player, view)
                        ? Result.ok()
                        : Result.error(plugin.word(player, "map-panel-expired"));
            }

            // Returns -1 for ids that are not numbers or fall outside the view's tiles; with 3
            // tiles, "2" gives 2 and "5" or "x" give -1. Callers turn -1 into the expired error.
            private int slot(String id) {
                try {
                    int parsed = Integer.parseInt(id);
                    // Only slots the view actually contains.
                    return parsed >= 0 && parsed < view.tiles.size() ? parsed : -1;
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }

            @Override
            public Result select(Player player, String id) {
                var checked = current(player);
                if (!checked.success()) return checked;
                // The raw id string is stored, not the parsed index; panel() later compares it
                // with row ids as strings.
                if (slot(id) < 0) return Result.error(plugin.word(player, "map-panel-expired"));
                selected.put(player.getUniqueId(), id);
                return Result.ok();
            }

            @Override
            public Result filter(Player player, String family) {
                var checked = current(player);
                if (!checked.success()) return checked;
                // Only families that exist in this view.
                if (!family.equals("all") && !OreMap.families(view.tiles).contains(family)) {
                    return Result.error(plugin.word(player, "map-panel-expired"));
                }
                view.filter = family.equals("all") ? null : family;
                menu.rememberFilter(player, view.filter);
                return Result.ok();
            }

            @Override
            public Result describe(Player player, String id) {
                var checked = current(player);
                if (!checked.success()) return checked;
                // menu.describe receives the parsed slot index, not the id string.
                int slot = slot(id);
                if (slot < 0) return Result.error(plugin.word(player, "map-panel-expired"));
                menu.describe(player, view, slot);
                return Result.ok();
            }

            @Override
            public void rescan(Player player) {
                // Has no access check of its own; the footer refresh button calls check before
                // calling this.
                menu.open(player);
            }

            @Override
            public Result veinMining(Player player, boolean value) {
                // Unlike select or filter, this skips check and the view comparison, so it does
                // not depend on the bound view and works with actions(null).
                MyMining.setVeinMining(plugin, player, value);
                return Result.ok();
            }

            @Override
            public void hub(Player player) {
                menu.hub(player);
            }

            @Override
            public Result release(Player player, MiningClaims.Claim claim) {
                // Also skips the checks; claim is null when the model captured at render time had
                // no claim.
                plugin.releaseClaim(player, claim);
                return Result.ok();
            }
        };
    }

    /** The "My mining" content: vein-mining toggle, Journal and claim, from the {@link MyMining} model. */
    static Ui.Box mine(MyMining m, Texts texts, Actions actions) {
        // Each section appears only when the model supplies it: vein-mining when veinMining() is
        // non-null, the Journal when journal() is non-null, and the claim block when claims() is
        // true.
        var box = Ui.col().gap(6).id("my-mining");
        if (m.veinMining() != null) {
            // The toggle stays visible but disabled when serverOff() holds, and the muted note
            // below explains why.
            box.child(Ui.toggle("vein-mining", texts.text("mine-vein"))
                    .disabled(m.serverOff())
                    .value(m.veinMining())
                    .description(texts.text("mine-vein-text"))
                    .onChange((a, value) -> {
                        // The panel is refreshed only after success, so the toggle is redrawn from
                        // the stored preference; a failed Result is returned unchanged.
                        Result result = actions.veinMining(a.player(), value);
                        if (result.success()) a.refresh();
                        return result;
                    }));
            if (m.serverOff()) {
                box.child(Ui.text(texts.text("veinmine-server-off"))
                        .id("vein-mining-off")
                        .style(Ui.TextStyle.MUTED));
            }
        }
        if (m.journal() != null) {
            var j = m.journal();
            box.child(Ui.heading(texts.text("mine-journal")).level(3));
            box.child(Ui.text(texts.text("journal-header", j.total(), j.discovered(), j.families()))
                    .id("journal-total"));
            var rows = Ui.kv().id("journal");
            // One row per journal line with count, tier and goals; a null next goal shows the
            // journal-complete text instead.
            for (var line : j.lines()) {
                rows.row(line.ore(), texts.text("mine-journal-row",
                        line.count(), line.tier(), j.goals(),
                        line.next() == null ? texts.text("journal-complete") : line.next()));
            }
            box.child(rows);
            box.child(Ui.text(texts.text("journal-goals", j.collectionTier()))
                    .style(Ui.TextStyle.MUTED));
        }
        if (m.claims()) {
            box.child(Ui.heading(texts.text("mine-claim")).level(3));
            // Status and confirm text both read m.claim(), so they describe the claim as it was
            // when this box was built.
            box.child(Ui.text(m.claim() == null ? texts.text("claim-none")
                            : texts.text("mine-claim-status",
                            m.claim().blocks(), m.claim().ore(), m.claim().minutes()))
                    .id("claim-status"));
            // The release button is disabled while there is no claim.
            box.child(Ui.button("release-claim")
                    .label(texts.text("mine-release"))
                    .icon(Ui.item(Material.IRON_SHOVEL))
                    .danger()
                    .disabled(m.claim() == null)
                    .confirm(texts.text("mine-release"),
                            m.claim() == null ? texts.text("claim-none")
                                    : texts.text("mine-release-confirm",
                                    m.claim().blocks(), m.claim().ore()))
                    .onClick(a -> {
                        // m is the model captured when the box was built, so the claim released is
                        // the one displayed, even if the player's claim has changed since.
                        Result result = actions.release(a.player(),
                                m.claim() == null ? null : m.claim().source());
                        if (result.success()) a.refresh();
                        return result;
                    }));
        }
        return box;
    }

    /**
     * Builds the ore map panel from the model. The selected row falls back to the first row when
     * the stored selection is not among the rows.
     */
    static Panel panel(Overview data, Texts texts, Actions actions) {
        // Example: rows "0", "1", "2" with selected "7" find no match, so row "0" is chosen; with
        // no rows, chosen is null.
        Row chosen = data.rows().stream()
                .filter(row -> row.id().equals(data.selected())).findFirst()
                .orElse(data.rows().isEmpty() ? null : data.rows().getFirst());

        Ui.ListView list = Ui.list("chunks")
                .items(data.rows(), row -> Ui.listItem(row.id(), row.title())
                        .subtitle(row.subtitle())
                        .icon(Ui.item(row.icon())))
                .selected(chosen == null ? null : chosen.id())
                .onSelect((a, id) -> {
                    // Redraws only on success, so the list highlight follows the stored selection.
                    Result result = actions.select(a.player(), id);
                    if (result.success()) a.refresh();
                    return result;
                });

        // Detail of the selected chunk: title, status, ore counts and a direction button.
        var detail = Ui.col().grow(3).gap(6).id("detail");
        // With no chosen row, the detail column stays empty.
        if (chosen != null) {
            detail.child(Ui.heading(chosen.title()).level(2));
            detail.child(Ui.badge(chosen.subtitle()).id("chunk-status"));
            // Detail body: an unloaded chunk gets a notice, a loaded chunk with no ores gets the
            // none text, and otherwise a name-to-count table is shown.
            if (!chosen.loaded()) {
                detail.child(Ui.text(texts.text("map-chunk-unloaded")));
            } else if (chosen.ores().isEmpty()) {
                detail.child(Ui.text(texts.text("map-none")));
            } else {
                var counts = Ui.kv().id("ore-counts");
                chosen.ores().forEach((name, count) -> counts.row(name, Integer.toString(count)));
                detail.child(counts);
            }
            // The direction button is disabled for unloaded chunks; its click returns describe's
            // Result without redrawing the panel.
            detail.child(Ui.button("direction")
                    .label(texts.text("map-panel-direction"))
                    .icon(Ui.item(Material.COMPASS))
                    .disabled(!chosen.loaded())
                    .onClick(a -> actions.describe(a.player(), chosen.id())));
        }

        // The "all" option clears the filter.
        String filterName = data.filter() == null ? null : data.families().get(data.filter());
        var filter = Ui.select("filter", texts.text("map-panel-filter"))
                .option("all", texts.text("map-filter-all"))
                .value(filterName == null ? "all" : data.filter())
                .onChange((a, family) -> {
                    Result result = actions.filter(a.player(), family);
                    if (result.success()) a.refresh();
                    return result;
                });
        // Family options follow the "all" option, in the iteration order of the families map.
        data.families().forEach((id, name) -> filter.option(id, name, Ui.item(OreMap.icon(id))));

        // The map tab: depth band, filter, chunk list and detail.
        var map = Ui.col().gap(6).children(
                Ui.text(texts.text("map-info-band", data.fromY(), data.toY())),
                filter,
                Ui.row().gap(8).children(Ui.col().grow(2).scrollY(300).child(list), detail));
        // panel() is static, so this local tab container does not touch the per-player views
        // field.
        var views = Ui.tabs("views")
                .tab("map", texts.text("mine-tab-map"), map);
        // The mine tab is left out when the model is null or empty; Overview's shorter constructor
        // always leaves it null.
        if (data.mine() != null && !data.mine().empty()) {
            views.tab("mine", texts.text("mine-tab"),
                    mine(data.mine(), texts, actions).scrollY(300));
        }
        // Choosing the hub tab closes the panel and then opens the hub.
        views.lazyTab("hub", texts.text("map-hub")).onTab((a, tab) -> {
            // Only the hub tab acts; switching to any other tab returns ok with no side effect.
            if ("hub".equals(tab)) {
                a.closeAndThen(actions::hub);
            }
            return Result.ok();
        });

        // The page is always LARGE, with the tab container as its only child and two footer
        // buttons.
        return Panel.page(texts.text("map-menu-title"))
                .subtitle(texts.text("map-panel-subtitle"))
                .icon(Ui.item(Material.FILLED_MAP))
                .size(Panel.Size.LARGE)
                .child(views)
                // The refresh label shows the remaining cooldown.
                .footer(Ui.button("refresh")
                        .label(data.cooldownSeconds() > 0
                                ? texts.text("map-refresh-wait", data.cooldownSeconds())
                                : texts.text("map-refresh"))
                        .icon(Ui.item(Material.SPYGLASS))
                        .primary()
                        .onClick(a -> {
                            // Refreshing is a scan: check access first.
                            var checked = actions.check(a.player());
                            // The checked Result is returned whether or not the rescan ran, so a
                            // denial reaches the player; after a rescan the panel is redrawn.
                            if (checked.success()) {
                                actions.rescan(a.player());
                                a.refresh();
                            }
                            return checked;
                        }),
                        Ui.button("close")
                                .label(texts.text("map-close"))
                                .ghost()
                                .onClick(a -> { a.closeAndThen(player -> { }); return Result.ok(); }));
    }

    /**
     * One chunk tile of the map list. {@code ores} maps display names to block counts;
     * {@code loaded} tells whether the chunk was loaded when scanned.
     */
    record Row(String id, Component title, Component subtitle, Material icon,
               boolean loaded, Map<String, Integer> ores) {
    }

    /** The whole panel as data; {@code cooldownSeconds} is the refresh countdown. */
    record Overview(List<Row> rows, Map<String, String> families, String filter, String selected,
                    int fromY, int toY, long cooldownSeconds, MyMining mine) {
        /** Constructor without the "My mining" model. */
        Overview(List<Row> rows, Map<String, String> families, String filter, String selected,
                 int fromY, int toY, long cooldownSeconds) {
            // Leaves mine null, so panel() builds no My mining tab.
            this(rows, families, filter, selected, fromY, toY, cooldownSeconds, null);
        }
    }

    /** Resolves a text key with arguments to a component. */
    @FunctionalInterface
    interface Texts {
        /**
         * Keys and arguments go straight to the plugin's text lookup in both render paths.
         */
        Component text(String key, Object... args);
    }

    /** The actions the panel can trigger. */
    interface Actions {

        /** No side effects: is this player still allowed to use the panel at all? */
        Result check(Player player);

        /** {@code id} is the slot index as a String. */
        Result select(Player player, String id);

        /** A family name as the id; {@code "all"} resets the filter. */
        Result filter(Player player, String family);

        /**
         * Takes the same id format as select; the panel's implementation rejects ids outside the
         * bound view with the expired error.
         */
        Result describe(Player player, String id);

        /** Scans again on player demand. */
        void rescan(Player player);

        /** Toggles the vein-mining preference. */
        Result veinMining(Player player, boolean enabled);

        /** Releases the given claim. */
        Result release(Player player, MiningClaims.Claim claim);

        /** Opens the hub for the player. */
        void hub(Player player);
    }
}
