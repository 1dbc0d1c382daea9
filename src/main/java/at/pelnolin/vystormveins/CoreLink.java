/*
 * Wraps the Core API behind one object. The plugin gets it from connect, which returns null below
 * the minimum version, so a null link means the Core features are off. Most methods forward to a
 * Core service. Newer services are guarded by CoreApi.atLeast or CoreApi.has, so older Cores get a
 * no-op or a fallback. The class also builds versioned storage for ranking totals with a periodic
 * save, declares the config switches, and hands ranking failures back to the caller as values.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingPolicy;
import Vystorm.vystorm_core.blocks.EditAsk;
import Vystorm.vystorm_core.blocks.EditVerdict;
import Vystorm.vystorm_core.storage.VersionedStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The single place VystormVeins talks to Vystorm Core. Every Core feature
 * VystormVeins uses is reached through this facade. An instance only exists
 * once {@link #connect} has established that Core is at least 0.64.0.
 */
final class CoreLink {

    /**
     * Oldest Core the plugin still talks to. Below it the Core features are
     * switched off, while generation, prospecting and vein mining keep working.
     */
    static final String MIN_CORE_VERSION = "0.64.0";

    /**
     * The Core API handle that every instance method forwards to, set once at construction.
     */
    private final API core;

    CoreLink(API core) {
        this.core = core;
    }

    /**
     * Establishes the link, or logs a warning and returns null when Core is
     * older than {@link #MIN_CORE_VERSION}.
     */
    static CoreLink connect(VeinsPlugin plugin) {
        if (!CoreApi.atLeast(MIN_CORE_VERSION)) {
            plugin.getLogger().warning("Vystorm Core " + CoreApi.version() + " is installed, "
                    + "but the Core features of VystormVeins (texts in the player's language, "
                    + "ore map, localized commands, regrowth, config menu, tutorial, party claims) "
                    + "need Vystorm Core " + MIN_CORE_VERSION + " or newer. They are switched off; "
                    + "generation, prospecting and vein mining keep working. Please update Core.");
            return null;
        }
        // Because of orElseThrow, a passing version check with no API available throws here
        // instead of returning a link.
        return new CoreLink((API) CoreApi.api().orElseThrow());
    }

    <E extends Event> void handle(Plugin plugin, Class<E> type,
            EventOrder.Stage stage, boolean receiveCancelled, Consumer<? super E> handler) {
        // The plugin's stage is mapped to Core's by enum name. Both enums must keep matching
        // constant names, or valueOf throws IllegalArgumentException.
        core.priority().stages().handle(plugin, type,
                EventStage.valueOf(stage.name()), receiveCancelled, handler);
    }

    VeinsFlags flags(VeinsPlugin plugin) {
        // Without the area-flags capability, flags fall back to NONE.
        return CoreApi.has("area-flags")
                ? new VeinsFlags.Registered(core, plugin)
                : VeinsFlags.NONE;
    }

    Predicate<Generation.Position> editable(VeinsPlugin plugin, Player player, int chunkX, int chunkZ) {
        // Without edit-ask support, every position is editable.
        if (!CoreApi.has("edit-ask")) return at -> true;
        World world = player.getWorld();
        // One question covers the whole chunk column, from the world's minimum height up to its
        // highest buildable level. The answer is captured once, and the returned predicate makes
        // no further Core calls.
        EditVerdict verdict = core.area().mayEdit(new EditAsk(plugin,
                player.getUniqueId(), world, chunkX, chunkZ,
                world.getMinHeight(), world.getMaxHeight() - 1));
        // A partial verdict decides each position by its own x, y and z.
        if (verdict instanceof EditVerdict.Partial p) {
            return at -> p.allowed().allowed(at.x(), at.y(), at.z());
        }
        // Any other verdict applies to all positions alike: Allow gives true everywhere, anything
        // else gives false.
        return at -> verdict instanceof EditVerdict.Allow;
    }

    void registerUpdates(VeinsPlugin plugin) {
        core.admin().updates().spigot(plugin, 139880);
    }

    void registerPreview(VeinsPlugin plugin) {
        // With the preview feature off, a previously registered admin module is removed rather
        // than left listed.
        if (!plugin.on(Feature.CHUNK_PREVIEW)) {
            core.admin().unregister(plugin);
            return;
        }
        core.admin().register(plugin, new AdminModule("veins",
                plugin.texts().ref("switch-names.chunk-preview"),
                plugin.getName(), "vveins", "vystormveins.admin",
                "vveins preview menu", List.of()));
    }

    void registerConfigMenu(VeinsPlugin plugin, Runnable reload) {
        core.settings().config().registerAll(plugin, reload, false);
    }

    void hideTutorial(VeinsPlugin plugin) {
        core.gui().unregisterMenu(plugin, "tutorial");
    }

    void registerTutorial(VeinsPlugin plugin) {
        core.registerTutorial(plugin);
    }

    Object registerLang(JavaPlugin plugin) {
        return core.lang().register(plugin);
    }

    void send(CommandSender sender, Component text) {
        CoreComponents.send(core, sender, text);
    }

    boolean sameParty(UUID a, UUID b) {
        return core.parties().sameParty(a, b);
    }

    OreMapMenu oreMapMenu(VeinsPlugin plugin) {
        return new OreMapMenu(plugin, core);
    }

    /** Oldest Core with live commands. */
    static final String LIVE_COMMANDS_CORE = "0.65.0";

    /** Hands the command tree to Core. */
    void adoptCommands(VeinsPlugin plugin) {
        VeinsCommands.adopt(plugin, core.command());
    }

    /** {@code true} only on a Core recent enough for live commands. */
    static boolean liveCommands() {
        return CoreApi.atLeast(LIVE_COMMANDS_CORE);
    }

    /** Rebuilds the live command tree; a no-op below {@link #LIVE_COMMANDS_CORE}. */
    void refreshCommands() {
        // Below the live-command Core, the adopted tree stays as it was.
        if (liveCommands()) core.command().refresh();
    }

    Regrowth regrowth(VeinsPlugin plugin) {
        return new Regrowth(plugin, core.data().files(), core.tasks());
    }

    /**
     * Registers the external placeholders, only on a Core of at least 0.65.0;
     * returns whether it did.
     */
    boolean registerPlaceholders(VeinsPlugin plugin) {
        if (!CoreApi.atLeast(PLACEHOLDER_CORE)) return false;
        // Placeholder labels fall back to the raw key while the plugin has no texts loaded.
        VeinsPlaceholders.register(core.placeholders(), plugin, VeinsPlaceholders.source(plugin),
                key -> plugin.texts() == null ? key : plugin.texts().ref(key));
        return true;
    }

    /** Oldest Core with external placeholders. */
    static final String PLACEHOLDER_CORE = "0.65.0";

    /** {@code true} when this Core can declare real statistic totals. */
    static boolean hasRankings() {
        return CoreApi.has("placeholder-rankings");
    }

    /**
     * Opens the mined totals behind the rankings, stored in {@code rankings.json} through
     * {@link VersionedStore}, and saves them every minute when they changed.
     */
    MinedTotals openTotals(VeinsPlugin plugin) {
        // rankings.json lives directly in the plugin's data folder.
        Path path = plugin.getDataFolder().toPath().resolve("rankings.json");
        AtomicFilesInterface files = core.data().files();
        VersionedStore<MinedTotals.State> store = new VersionedStore<>(new VersionedStore.Backend() {
            @Override public String read() {
                try {
                    // A missing file reads as null instead of failing.
                    return Files.exists(path) ? Files.readString(path) : null;
                } catch (IOException e) {
                    // IO failures surface as UncheckedIOException, so load and save throw a
                    // RuntimeException.
                    throw new UncheckedIOException(e);
                }
            }

            @Override public void write(String json) {
                try {
                    // Writes go through Core's atomic file service as UTF-8 bytes.
                    files.write(path, json.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }, MinedTotals.State.class, 1, Map.of(), MinedTotals.State::new, null);
        // Saves made by totals go through store::save, so the timer below persists through the
        // same backend.
        MinedTotals totals = MinedTotals.of(store.load(), store::save);
        // A failed save is logged to this plugin's logger and retried on the next run.
        core.tasks().of(plugin, "rankings").timer(1200L, 1200L, () -> {
            try { totals.saveIfDirty(); } catch (RuntimeException failure) {
                plugin.getLogger().warning("rankings.json could not be saved: " + failure);
            }
        });
        return totals;
    }

    /**
     * Declares the rankings through {@link VeinsRankings} when Core supports them, returning
     * what the declaration threw, or null.
     */
    Throwable applyRankings(VeinsPlugin plugin, boolean on, Supplier<MinedTotals> totals) {
        // Text keys are translated when texts are loaded and passed through unchanged otherwise.
        UnaryOperator<String> ref = key -> plugin.texts() == null ? key : plugin.texts().ref(key);
        return rankings(hasRankings(), () ->
                VeinsRankings.apply(plugin, core.placeholders(), on, totals, ref));
    }

    /**
     * Runs {@code apply} only when {@code supported}, returning the {@code RuntimeException}
     * or {@code LinkageError} it threw, or null.
     */
    static Throwable rankings(boolean supported, Runnable apply) {
        // An unsupported Core reports no error, the same result as a success.
        if (!supported) return null;
        try {
            apply.run();
            return null;
        } catch (RuntimeException | LinkageError refused) {
            return refused;
        }
    }

    void declareSwitches(VeinsPlugin plugin) {
        VeinsTexts texts = plugin.texts();
        // With no texts loaded, the reference function is null, so switches are declared without
        // labels or descriptions.
        declareSwitches(core.settings().config(), plugin, texts == null ? null : texts::ref);
    }

    /**
     * Declares every {@link Feature} as a switch in Core's config editor, with label and
     * description from {@code ref} when given. {@link Feature#TUTORIAL} takes effect on reload.
     */
    static void declareSwitches(ConfigEditorInterface config, Plugin plugin,
            Function<String, String> ref) {
        // Every Feature constant is declared on each call, so a new constant becomes a switch here
        // with no other change.
        for (Feature feature : Feature.values()) {
            String description = ref == null ? null : ref.apply(feature.description());
            String label = ref == null ? null : ref.apply(feature.label());
            config.feature(plugin, feature.path, label, description);
            // Only the tutorial switch gets the RELOAD activation; the others keep whatever Core
            // applies by default.
            if (feature == Feature.TUTORIAL) {
                config.activation(plugin, feature.path, SettingPolicy.Activation.RELOAD);
            }
        }
    }

}
