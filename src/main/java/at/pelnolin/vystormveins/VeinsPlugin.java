/*
 * Generates extra ore deposits in newly created chunks and adds player features on top of them: a
 * prospecting rod, vein claims, a per-chunk regeneration preview that can be applied, a
 * vein-mining toggle, a mining journal with rankings, and admin commands. onEnable connects the
 * optional core link first. startConfigured then validates config.yml, reads the option objects
 * into volatile fields, registers handlers through EventOrder and attaches one shared
 * BlockPopulator to every world. A reload parses every section into locals and swaps them in only
 * when all of them succeed, so a bad file leaves the old settings active. If the first load fails
 * the plugin enters recovery mode, where only /vveins reload is accepted. Per-player state such as
 * previews, prompts and cooldowns lives in maps keyed by UUID and is dropped on quit.
 */
package at.pelnolin.vystormveins;

import at.pelnolin.vystormveins.engine.BlockVolume;
import at.pelnolin.vystormveins.engine.VeinRule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Acts as the plugin, a Bukkit listener and the executor for its commands. Most handlers read the
 * volatile option fields below, which a reload replaces as whole objects rather than editing them
 * in place.
 */
public final class VeinsPlugin extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Used only in log warnings that tell administrators which core release the core-dependent
     * features need; nothing in this class compares it against an installed version.
     */
    static final String REQUIRED_CORE = CoreLink.MIN_CORE_VERSION;

    /**
     * Null before the first successful load and again after onDisable. Readers such as the
     * populator and depositOres copy it into a local once, so a single call sees one configuration
     * even if a reload replaces the field meanwhile.
     */
    private volatile Settings settings;
    /**
     * Stays null when there is no core link or the tracker could not be created. configureRegrowth
     * creates it at most once, and onDisable closes it and clears it.
     */
    private volatile Regrowth regrowth;
    /**
     * The dispatcher that handlers register with, by event class and stage. It is created once in
     * startConfigured and reused later when configureRegrowth adds the regrowth handlers.
     */
    private EventOrder eventOrder;
    /**
     * Null when the core plugin is not enabled or could not be connected. Every core-dependent
     * step checks for null, and a core call that throws is treated as that feature being
     * unavailable.
     */
    private CoreLink core;
    /**
     * Null until startConfigured gets past config parsing. While it is null, say, word and off
     * fall back to raw config messages or to the path itself.
     */
    private VeinsTexts texts;

    /**
     * Counters for the status report: chunks run through the populator and blocks placed in them.
     * LongAdder accepts increments from any thread without locking.
     */
    private final LongAdder generated = new LongAdder();
    private final LongAdder placed = new LongAdder();

    /**
     * A single shared instance is added to every world, so attach can detect it with contains and
     * onDisable can remove exactly this object.
     */
    private final BlockPopulator populator = new BlockPopulator() {
        @Override
        public void populate(
                WorldInfo worldInfo,
                Random random,
                int chunkX,
                int chunkZ,
                LimitedRegion limitedRegion
        ) {
            // Reads settings once. The field becomes null on disable, and reading it a single time
            // means a reload during the run cannot mix two configurations.
            Settings current = settings;
            // The chunk is left unchanged when the plugin is disabled, the generation switch is
            // off, or the world is not listed in the configured worlds.
            if (current == null || !on(Feature.GENERATION)
                    || !current.worlds().contains(worldInfo.getName())) {
                return;
            }
            // Runs generation on the limited region, bounded by the world's height range and
            // seeded from the world seed. The false argument is passed through to Generation
            // unchanged. The callback hands the resulting cells to coreOrigins and, when a tracker
            // exists, to regrowth.
            Generation.Result result = Generation.run(
                    Generation.region(
                            limitedRegion,
                            worldInfo.getMinHeight(),
                            worldInfo.getMaxHeight()
                    ),
                    worldInfo.getSeed(),
                    chunkX,
                    chunkZ,
                    current,
                    false,
                    cells -> {
                        coreOrigins.generated(worldInfo.getUID(), chunkX, chunkZ, cells);
                        // Copies the field to a local, so that onDisable clearing it between the
                        // null check and the call cannot cause a null call.
                        Regrowth tracker = regrowth;
                        if (tracker != null) {
                            tracker.generated(worldInfo.getUID(), cells);
                        }
                    }
            );
            // The chunk counter rises on every run that got past the checks, including runs that
            // placed nothing. Placed blocks are added from the result.
            generated.increment();
            placed.add(result.placed());
        }
    };

    /**
     * Holds a pending chunk regeneration: the world, the chunk coordinates, the Settings object it
     * was planned with, a System.nanoTime deadline and the plan. apply compares the Settings by
     * identity, so a reload in between invalidates the preview. The five-argument constructor
     * leaves plan null.
     */
    record Preview(UUID world, int x, int z, Settings settings, long expires,
                   Generation.Plan plan) {
        Preview(UUID world, int x, int z, Settings settings, long expires) {
            this(world, x, z, settings, expires, null);
        }
    }

    private volatile VeinMining.Options veinMining
            = VeinMining.Options.DEFAULTS;
    private volatile MiningSafety.Options miningSafety
            = MiningSafety.Options.DEFAULTS;
    private VeinsFlags flags = VeinsFlags.NONE;

    /**
     * Delegates to the current flags provider. Scans pass tell as false, so a blocked block is
     * skipped without a message per block. Direct clicks pass true, so the player learns why.
     */
    boolean denied(VeinsFlags.Key key, Player player, Location at, boolean tell) {
        return flags.denied(key, player, at, tell);
    }

    /**
     * True only once a core link has supplied a flags provider other than the NONE placeholder.
     */
    boolean hasProspectingFlags() {
        return flags != VeinsFlags.NONE;
    }

    boolean regrowthDenied(Location at) {
        return flags.regrowthDenied(at);
    }

    /**
     * Static so that callers holding a possibly null plugin can use it. With no plugin, or before
     * the switches are read, the defaults from Switches.read(null) decide whether a feature is on.
     */
    static boolean enabled(VeinsPlugin plugin, Feature feature) {
        Feature.Switches current = plugin == null ? null : plugin.switches;
        return (current == null ? Feature.Switches.read(null) : current).on(feature);
    }

    boolean on(Feature feature) {
        return enabled(this, feature);
    }

    /** Tells the sender why a switched-off feature is unavailable. */
    boolean off(CommandSender sender, Feature feature) {
        // Returns false when the feature is on, so callers continue. true means the sender has
        // already been told why it is off.
        if (on(feature)) {
            return false;
        }
        Feature.Switches current = switches;
        // A feature whose prerequisite is off, while the feature itself is not in the off set, is
        // reported as waiting on that prerequisite. The message names the prerequisite's config
        // path and its localized label once texts exist. Every other case gets the generic off
        // message.
        if (feature.needs != null && current != null && !current.off().contains(feature)) {
            say(sender, "feature-needs", feature.needs.path,
                    texts == null ? feature.needs.path : texts.word(sender, feature.needs.label()));
        } else {
            say(sender, "feature-off");
        }
        return true;
    }

    /**
     * Remembers what /veinpreset showed a player: the preset name, the config text before and
     * after the change, and a deadline one minute ahead. Applying goes ahead only when nothing
     * differs from this record.
     */
    private record PresetPreview(String name, String before, String after, long expires) {
    }

    /**
     * Keyed by player UUID. Console senders never store an entry, and their apply request skips
     * the confirmation check.
     */
    private final Map<UUID, PresetPreview> presetPreviews = new HashMap<>();
    /**
     * True while config.yml failed to load. onCommand and onTabComplete then accept only /vveins
     * reload from an admin.
     */
    private boolean recovery;

    /**
     * Works as a dry run followed by an apply. It loads the live config text, either overlays a
     * preset file or runs the deep rebalance, and validates the result with every options reader.
     * It then either lists the changes or writes them atomically and reloads.
     */
    private void preset(CommandSender sender, String[] values) {
        if (!sender.hasPermission("vystormveins.admin")) {
            say(sender, "denied");
            return;
        }
        // Accepts exactly one known preset name, optionally followed by the word apply in any
        // case. Zero arguments, three or more, or any other second word show the usage.
        if (values.length < 1 || values.length > 2 || !DensityPreset.NAMES.contains(values[0])
                || values.length == 2 && !values[1].equalsIgnoreCase("apply")) {
            say(sender, "command-usage", "/veinpreset mixed | rare-large | frequent-small | deep-rebalance [apply]");
            return;
        }
        try {
            Path config = getDataFolder().toPath().resolve("config.yml");
            // Kept as raw text so the apply step can tell whether the file on disk changed since
            // it was read or since the preview.
            String before = Files.readString(config);
            YamlConfiguration next = new YamlConfiguration();
            next.loadFromString(before);
            List<String> changes;
            // deep-rebalance edits the loaded config in place. Every other name overlays
            // presets/<name>.yml. Both return human-readable change lines.
            if (values[0].equals("deep-rebalance")) {
                changes = DensityPreset.rebalance(next);
            } else {
                YamlConfiguration preset = new YamlConfiguration();
                preset.load(getDataFolder().toPath().resolve("presets/" + values[0] + ".yml").toFile());
                changes = DensityPreset.overlay(next, preset);
            }
            String after = next.saveToString();
            // No change lines means there is nothing to preview or write, so the plan message
            // reports zero and the file is left alone.
            if (changes.isEmpty()) {
                say(sender, "preset-plan", 0, values[0]);
                return;
            }
            // The text in after was captured above, so these bundled defaults are not written to
            // disk. They only let the readers below validate the merged result the way a reload
            // would. Any exception ends in reload-failed without touching the file.
            next.setDefaults(bundledConfig());
            Settings settings = Settings.read(next);
            DeepVeins.Options.read(next);
            Prospecting.Options.read(next);
            VeinMining.Options.read(next);
            MiningSafety.Options.read(next);
            warnConfiguration(settings);
            // Without apply, the change lines are sent and remembered for players for 60_000 ms,
            // which is one minute. The plan message then gives the number of changes.
            if (values.length == 1) {
                for (String change : changes) {
                    sender.sendMessage(change);
                }
                if (sender instanceof Player player) {
                    presetPreviews.put(
                            player.getUniqueId(),
                            new PresetPreview(values[0], before, after, System.currentTimeMillis() + 60_000)
                    );
                }
                say(sender, "preset-plan", changes.size(), values[0]);
                return;
            }
            if (sender instanceof Player player) {
                PresetPreview preview = presetPreviews.remove(player.getUniqueId());
                // Apply requires a remembered preview with the same name, identical before and
                // after text, and an unexpired deadline. The entry is removed whether or not it
                // matches, so a rejected attempt needs a fresh preview.
                if (preview == null || !preview.name.equals(values[0])
                        || !before.equals(preview.before)
                        || !after.equals(preview.after)
                        || System.currentTimeMillis() > preview.expires) {
                    say(sender, "command-usage", "/veinpreset " + values[0]);
                    return;
                }
            }
            // The temp file is created next to config.yml, so ATOMIC_MOVE stays within one
            // directory and replaces the file in a single step.
            Path temporary = Files.createTempFile(config.getParent(), "preset-", ".tmp");
            try {
                Files.writeString(temporary, after);
                // Re-reads the file just before the move. If another edit landed after the read
                // above, the write is abandoned rather than overwriting that edit.
                if (!before.equals(Files.readString(config))) {
                    say(sender, "failed");
                    return;
                }
                Files.move(
                        temporary,
                        config,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                );
            } finally {
                // Removes the temp file when the move did not happen. After a successful move the
                // file no longer exists and this does nothing.
                Files.deleteIfExists(temporary);
            }
            // Goes through the normal reload, so the new file takes effect with the same
            // validation and the same all-or-nothing swap.
            reloadCommand(sender);
        } catch (Exception exception) {
            say(sender, "reload-failed", reason(exception));
        }
    }

    @Override
    public void onEnable() {
        // The core is connected before any config loading, because startConfigured registers
        // texts, flags, menus and commands through it.
        core = connectCore();
        // Copies the bundled config.yml only when none exists yet. An existing file is never
        // overwritten here.
        saveDefaultConfig();
        startConfigured();
    }

    /**
     * Logs two kinds of mismatch: no configured world is currently loaded, and ore families that
     * natural replacement would remove, or already removes, without any deposit rule producing
     * them.
     */
    private void warnConfiguration(Settings snapshot) {
        List<String> worlds = getServer().getWorlds().stream()
                .map(World::getName).toList();
        // Skipped when no worlds are loaded, so an early call does not warn about every configured
        // world.
        if (!worlds.isEmpty() && Collections.disjoint(worlds, snapshot.worlds())) {
            getLogger().warning("No configured generation world is loaded. Available worlds: "
                    + worlds);
        }
        // The families named by replace-natural. A TreeSet keeps the logged list sorted and free
        // of duplicates.
        Set<String> replacements = new TreeSet<>();
        for (String material : snapshot.replaceNatural()) {
            replacements.add(Prospecting.family(material, Set.of(material)));
        }
        // Starts from every family that natural replacement knows. Families that some deposit rule
        // generates, as its normal or deep ore, are removed next.
        Set<String> withoutRule = new TreeSet<>(NaturalReplacement.familyNames());
        Set<String> generatedFamilies = new HashSet<>();
        for (VeinRule rule : snapshot.rules()) {
            generatedFamilies.add(Prospecting.family(rule.ore(), Set.of(rule.ore())));
            if (rule.deepOre() != null) {
                generatedFamilies.add(Prospecting.family(rule.deepOre(), Set.of(rule.deepOre())));
            }
        }
        // After the removals, withoutRule holds families that are neither generated nor replaced,
        // which gives an info hint, and replacements holds families removed with no deposit, which
        // gives a warning. Example: replace-natural covers coal and iron and only an iron rule
        // exists, so replacements ends as [coal].
        withoutRule.removeAll(generatedFamilies);
        replacements.removeAll(generatedFamilies);
        withoutRule.removeAll(replacements);
        if (!withoutRule.isEmpty()) {
            getLogger().info("Enabling vanilla replacement for these ore families "
                    + "would remove them without a matching deposit: " + withoutRule);
        }
        if (!replacements.isEmpty()) {
            getLogger().warning("Vanilla ores removed without a matching deposit: "
                    + replacements);
        }
    }

    /**
     * Full startup, also rerun by /vveins reload in recovery mode. It validates config.yml before
     * changing it, adds missing keys and migrates old ones, then reads every option object and
     * registers handlers, commands and core integrations. Any early failure sets recovery and
     * returns before anything is registered.
     */
    private void startConfigured() {
        try {
            // raw is the file exactly as written, used for migration and saving. parsed adds the
            // bundled deep-veins defaults and is only validated here.
            File file = new File(getDataFolder(), "config.yml");
            YamlConfiguration raw = new YamlConfiguration();
            raw.load(file);
            YamlConfiguration parsed = readConfigFile(file, bundledConfig());
            Settings.read(parsed);
            DeepVeins.Options.read(parsed);
            // Both migration steps edit raw. The non-short-circuit | makes MiningSafety.migrate
            // run even when keys were already added. The file is saved only if either step changed
            // something.
            boolean changed = Feature.addMissingKeys(raw, bundledConfig());
            if (MiningSafety.migrate(raw) | changed) {
                raw.save(file);
            }
            // Refreshes getConfig from the file, which may just have been saved, before everything
            // below reads from it.
            reloadConfig();
            miningSafety = MiningSafety.Options.read(raw);
        } catch (Exception exception) {
            getLogger().severe("config.yml could not be loaded ("
                    + reason(exception) + "). The file was not changed; "
                    + "fix it and run /vveins reload.");
            recovery = true;
            return;
        }
        try {
            // Settings is read again from getConfig and kept this time. A RuntimeException here,
            // such as an invalid deposit, also puts the plugin into recovery.
            settings = Settings.read(getConfig());
        } catch (RuntimeException exception) {
            getLogger().severe("Invalid deposits: " + exception.getMessage());
            recovery = true;
            return;
        }
        recovery = false;
        // runTask runs the world check on a later server tick rather than during enable. Range
        // warnings are logged right away.
        getServer().getScheduler().runTask(this, () -> warnConfiguration(settings));
        Settings.warnRanges(getConfig(), getLogger()::warning);
        // Each core integration is wrapped on its own. A missing core feature only logs, and the
        // rest of startup continues.
        if (core != null) {
            try {
                core.registerUpdates(this);
            } catch (RuntimeException noUpdateCheck) {
                getLogger().fine("Update check not registered: " + noUpdateCheck);
            }
        }
        if (core != null) {
            try {
                core.registerConfigMenu(this, () -> reloadCommand(getServer().getConsoleSender()));
            } catch (RuntimeException configMenuUnavailable) {
                getLogger().fine("Config menu unavailable: " + configMenuUnavailable);
            }
        }
        // Created after the config is known to be valid. From here on, messages go through the
        // localized texts instead of raw config strings.
        texts = new VeinsTexts(this, core);
        if (core != null) {
            flags = core.flags(this);
        }
        // Copies the bundled preset files that /veinpreset loads, and keeps any existing copies.
        // deep-rebalance needs no file because it edits the config directly.
        for (String preset : List.of("rare-large", "frequent-small", "mixed")) {
            String resource = "presets/" + preset + ".yml";
            if (!new File(getDataFolder(), resource).exists()) {
                saveResource(resource, false);
            }
        }
        try {
            // An invalid prospecting section sets INVALID. That suspends the rod, blocks claiming
            // in claimVein and forces the ore map off below.
            prospecting = Prospecting.Options.read(getConfig());
        }
        catch (RuntimeException invalidProspecting) {
            prospecting = Prospecting.Options.INVALID;
            getLogger().warning("Rod and ore map suspended until config reload: "
                    + invalidProspecting.getMessage());
        }
        // On failure, veinMining keeps its previous value, which on first start is DEFAULTS, and a
        // warning is logged.
        try { veinMining = VeinMining.Options.read(getConfig()); }
        catch (RuntimeException e) { getLogger().warning("Invalid vein-mining settings, vein mining stays off: " + e.getMessage()); }
        oreMap = OreMap.Options.read(getConfig());
        // The ore map depends on prospecting, so it is switched off while its depth and cooldown
        // are kept.
        if (prospecting == Prospecting.Options.INVALID) {
            oreMap = new OreMap.Options(false, oreMap.depth(), oreMap.cooldownMillis());
        }
        switches = Feature.Switches.read(getConfig());
        // Restores claims with the current time, and wipes them again when the claims switch is
        // off. claimStoreReady is set only on success, so onDisable never overwrites a claims.yml
        // that failed to load.
        try {
            claims.load(getDataFolder().toPath().resolve("claims.yml"),
                    System.currentTimeMillis());
            if (!claimsEnabled()) {
                claims.clear();
            }
            claimStoreReady = true;
        } catch (Exception exception) {
            getLogger().severe("Could not restore claims.yml: "
                    + reason(exception));
        }
        updateTutorial();
        updatePreviewMenu();
        eventOrder = new EventOrder(this, core);
        // The annotated handlers (join, quit, worldInit, changedWorld) register directly with
        // Bukkit. Everything else goes through eventOrder with an explicit stage.
        getServer().getPluginManager().registerEvents(this, this);
        handleBlockEvents(eventOrder);
        handleSharedEvents(eventOrder);
        handleClaimMovement(eventOrder);
        eventOrder.handle(ChunkLoadEvent.class, EventOrder.Stage.OBSERVE, event -> {
            // A loaded chunk is passed to coreOrigins when it is new or when coreOrigins is
            // waiting on it. Population events pass every chunk.
            if (event.isNewChunk() || coreOrigins.waiting(event.getChunk())) {
                coreOrigins.populated(event.getChunk());
            }
        });
        eventOrder.handle(
                ChunkPopulateEvent.class,
                EventOrder.Stage.OBSERVE,
                event -> coreOrigins.populated(event.getChunk())
        );
        // VeinMiner registers both as a plain Bukkit listener and through eventOrder, for its
        // block handlers and its guard.
        VeinMiner veinMiner = new VeinMiner(this);
        getServer().getPluginManager().registerEvents(veinMiner, this);
        veinMiner.handleBlockEvents(eventOrder);
        veinMiner.handleGuard(eventOrder);
        deepVeins = new DeepVeins(this);
        deepVeins.handleBlockEvents(eventOrder);
        // Block damage is observed so deepVeins can react to contact with a block before it
        // breaks.
        eventOrder.handle(BlockDamageEvent.class, EventOrder.Stage.OBSERVE,
                deepVeins::contact);
        journal = new MiningJournal(this);
        journal.handleBlockEvents(eventOrder);
        journal.handleSharedEvents(eventOrder);
        // getCommand returns null for a name missing from plugin.yml, and requireNonNull turns
        // that into a startup failure. The other commands handled in onCommand still reach it,
        // because a JavaPlugin is the default executor for its own commands.
        for (String name : List.of("vveins", "veinmine", "veinmap", "veinjournal", "veinclaim")) {
            PluginCommand command = Objects.requireNonNull(getCommand(name));
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
        // The ore map menu exists only with a core link. When it stays null, veinMap answers
        // map-needs-core and status reports the map without core.
        if (core != null) {
            try {
                oreMapMenu = core.oreMapMenu(this);
            } catch (RuntimeException unavailable) {
                getLogger()
                        .warning("Ore map unavailable with this Vystorm Core: " + unavailable);
            }
        }
        if (core != null) {
            try {
                // Before handing commands to the core, adoptCommands records the switches the core
                // sees, which applySwitches compares against on later reloads.
                adoptCommands();
            } catch (RuntimeException unavailable) {
                getLogger().warning(
                        "Localized /vveins and /veinmap could not be registered in "
                                + "Vystorm Core (" + unavailable + "); the English "
                                + "commands keep working."
                );
            }
            try {
                // A false return means the core cannot provide placeholders. This is logged as
                // information, and placeholders stay off.
                if (!core.registerPlaceholders(this)) {
                    getLogger().info("Placeholders need Vystorm Core "
                                    + CoreLink.PLACEHOLDER_CORE + " or newer; they are off.");
                }
            } catch (RuntimeException | LinkageError unavailable) {
                getLogger().warning("Placeholders not registered: " + unavailable);
            }
            try {
                core.declareSwitches(this);
            } catch (RuntimeException | LinkageError unavailable) {
                getLogger().fine("Switches not listed in /vadmin features: "
                        + unavailable);
            }
        }
        // Worlds already loaded get the populator now, and later worlds get it in worldInit.
        // Regrowth needs eventOrder and settings, and rankings need the core, so both come last.
        getServer().getWorlds().forEach(this::attach);
        configureRegrowth();
        startRankings();
    }

    /**
     * Null until startConfigured reads it, and enabled falls back to defaults until then.
     * commandSwitches holds the value the core last received command lists for.
     */
    private volatile Feature.Switches switches;
    private Feature.Switches commandSwitches;
    private MinedTotals minedTotals;
    /**
     * Makes the rankings refusal warning print only once while the plugin is enabled.
     */
    private boolean rankingsRefused;

    /**
     * Opens the rankings store only when the core link offers rankings. It then seeds the store
     * with every online player's journal total and lets the core decide whether to show rankings.
     */
    private void startRankings() {
        if (core == null) {
            return;
        }
        try {
            if (!CoreLink.hasRankings()) {
                return;
            }
            minedTotals = core.openTotals(this);
        }
        catch (RuntimeException | LinkageError unavailable) {
            getLogger().warning("Rankings not offered; rankings.json was "
                    + "left as it is: " + unavailable);
            return;
        }
        for (Player player : getServer().getOnlinePlayers()) {
            journalChanged(player, journalCounts(player));
        }
        applyRankings();
    }

    private void applyRankings() {
        if (core == null || minedTotals == null) {
            return;
        }
        Throwable refused = core.applyRankings(this,
                on(Feature.RANKINGS) && on(Feature.JOURNAL), () -> minedTotals);
        if (refused != null && !rankingsRefused) {
            rankingsRefused = true;
            getLogger().warning("Rankings not offered: " + refused);
        }
    }

    void journalChanged(Player player, long[] counts) {
        noteJournal(minedTotals, player.getUniqueId(), player.getName(),
                counts);
    }

    /**
     * Static and null-tolerant: without a store or without counts it does nothing. The store
     * receives the summed total from MiningJournal.total, not per-ore counts.
     */
    static void noteJournal(MinedTotals totals, UUID player, String name,
                            long[] counts) {
        if (totals != null && counts != null) {
            totals.update(player, name, MiningJournal.total(counts));
        }
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        if (minedTotals != null) {
            journalChanged(event.getPlayer(), journalCounts(event.getPlayer()));
        }
    }

    private void adoptCommands() {
        // Records the switches the core adopted commands with. Before any switches are read, it
        // records the defaults.
        commandSwitches = switches == null
                ? Feature.Switches.read(null) : switches;
        core.adoptCommands(this);
    }

    private void applySwitches() {
        // Resends command lists only when adoptCommands has run and the switches now differ, by
        // equals, from those last sent.
        if (core == null || commandSwitches == null
                || commandSwitches.equals(switches)) {
            return;
        }
        commandSwitches = switches;
        try {
            core.refreshCommands();
        } catch (RuntimeException | LinkageError unavailable) {
            getLogger().warning("Command lists could not be sent again: "
                    + unavailable);
        }
    }

    /**
     * Parses a fresh copy of the jar's config.yml on every call. A missing resource gives an empty
     * config, and an unreadable one gives an empty or partial config with a warning; callers never
     * get an exception.
     */
    YamlConfiguration bundledConfig() {
        YamlConfiguration bundled = new YamlConfiguration();
        try (InputStream resource = getResource("config.yml")) {
            if (resource != null) {
                bundled.loadFromString(new String(resource.readAllBytes(),
                        StandardCharsets.UTF_8));
            }
        } catch (Exception unreadable) {
            getLogger().warning("Bundled config.yml unreadable: "
                    + unreadable);
        }
        return bundled;
    }

    long[] journalCounts(Player player) {
        return MiningJournal.counts(player.getPersistentDataContainer());
    }

    Optional<MiningClaims.Claim> claimOf(UUID player) {
        return claims.of(player, System.currentTimeMillis());
    }

    private CoreLink connectCore() {
        // Returns null when the core plugin is not enabled, and also when connecting throws or a
        // class cannot be linked. The plugin then runs standalone with the core features off.
        if (!getServer().getPluginManager().isPluginEnabled("vystorm_core")) {
            return null;
        }
        try {
            return CoreLink.connect(this);
        } catch (RuntimeException | LinkageError unusable) {
            getLogger().warning("Vystorm Core is installed but cannot be used ("
                    + unusable + "); the Core features of VystormVeins need "
                    + "Vystorm Core " + REQUIRED_CORE + " or newer and "
                    + "are switched off.");
            return null;
        }
    }

    private void configureRegrowth() {
        // Tries to create the tracker only while none exists and a core link is present. Creation
        // failure is logged, and the saved regrowth data is left alone.
        if (regrowth == null && core != null) {
            try {
                Regrowth tracker = core.regrowth(this);
                tracker.configure(settings);
                // Assigned only after configure succeeded. A throwing configure therefore leaves
                // regrowth null, and a later reload tries again.
                regrowth = tracker;
                tracker.handleBlockEvents(eventOrder);
                tracker.handleSharedEvents(eventOrder);
                eventOrder.handle(BlockDamageEvent.class, EventOrder.Stage.OBSERVE,
                        tracker::contact);
            } catch (RuntimeException failure) {
                getLogger().severe(
                        "Regrowth unavailable; its saved data remains untouched: "
                                + failure);
            }
        }
        // Every call pushes the current settings into an existing tracker. Without a tracker, a
        // warning appears only if regrowth is enabled in the defaults or in any deposit's regrowth
        // section.
        if (regrowth != null) {
            regrowth.configure(settings);
        } else if (RegrowthOptions.defaults(getConfig()).enabled()
                || settings.rules().stream().anyMatch(rule ->
                RegrowthOptions.read(
                        getConfig(),
                        "deposits." + rule.id() + ".regrowth",
                        RegrowthOptions.defaults(getConfig())
                ).enabled())) {
            getLogger().warning("Regrowth requires Vystorm Core "
                    + REQUIRED_CORE + " or newer. Generation remains available.");
        }
    }

    private void attach(World world) {
        // The contains check keeps a repeated world init or a re-enable from adding the same
        // populator twice.
        if (!world.getPopulators().contains(populator)) {
            world.getPopulators().add(populator);
        }
    }

    @EventHandler
    public void worldInit(WorldInitEvent event) {
        attach(event.getWorld());
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        previews.remove(event.getPlayer().getUniqueId());
        prospectCooldowns.remove(event.getPlayer().getUniqueId());
        releases.remove(event.getPlayer().getUniqueId());
        barNotices.remove(event.getPlayer().getUniqueId());
        swaps.remove(event.getPlayer().getUniqueId());
        staffReleases.remove(event.getPlayer().getUniqueId());
        presetPreviews.remove(event.getPlayer().getUniqueId());
        if (oreMapMenu != null) {
            oreMapMenu.forget(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Holds all active claims in memory. It is saved to claims.yml on disable, and only when
     * loading it succeeded.
     */
    private final MiningClaims claims = new MiningClaims();
    private boolean claimStoreReady;

    private volatile OreMap.Options oreMap = OreMap.Options.DEFAULTS;
    private OreMapMenu oreMapMenu;
    private MiningJournal journal;
    /**
     * Maps a player UUID to the time in milliseconds at which the rod may be used again.
     */
    private final Map<UUID, Long> prospectCooldowns = new HashMap<>();

    /** Two-step claim release, naming exactly what is being discarded. */
    record ReleasePrompt(MiningClaims.Claim claim, long expires) {
        static ReleasePrompt arm(MiningClaims.Claim claim, long now) {
            // A prompt stays valid for 15_000 ms, which is 15 seconds, after arming.
            return new ReleasePrompt(claim, now + 15_000L);
        }

        boolean matches(MiningClaims.Claim current, long now) {
            // Compares by identity: the stored claim object must be the very one shown. A
            // different claim object invalidates the prompt even if its contents look the same.
            return current == claim && now < expires;
        }
    }

    /** An existing claim is replaced only after a second click on the same target. */
    private record Swap(MiningClaims.Claim original, UUID world, long target,
                        long expires) {
    }

    /**
     * Pending second clicks and release confirmations, each keyed by the acting player's UUID.
     */
    private final Map<UUID, Swap> swaps = new HashMap<>();
    private final Map<UUID, ReleasePrompt> staffReleases = new HashMap<>();
    private final Map<UUID, ReleasePrompt> releases = new HashMap<>();

    private final Map<UUID, Preview> previews = new HashMap<>();
    /**
     * Tracks block origins through the populator, chunk load and populate events, applied
     * previews, explosions and pistons.
     */
    private final CoreOrigins coreOrigins = new CoreOrigins();

    boolean claimsEnabled() {
        return on(Feature.CLAIMS);
    }

    int claimMaxBlocks() {
        // Clamped to 1..512 with a default of 128, so a configured 0 becomes 1 and 1000 becomes
        // 512. The limit includes the clicked block, which is why claimVein passes maximum - 1 to
        // the collector.
        return Math.clamp(
                getConfig().getInt("claims.max-blocks", 128),
                1,
                512
        );
    }

    int claimMinutes() {
        // Claim length in minutes, clamped to 1..240 with a default of 20.
        return Math.clamp(getConfig().getInt("claims.minutes", 20), 1, 240);
    }

    void handleSharedEvents(EventOrder order) {
        // Both handlers react to the same right click with the rod. prospect returns early on
        // standing clicks on ore that the player may claim, and claimVein ignores sneaking clicks,
        // so one click does one or the other. The true argument is passed to EventOrder unchanged.
        order.handle(PlayerInteractEvent.class, EventOrder.Stage.ACT, true,
                this::prospect);
        order.handle(
                PlayerInteractEvent.class,
                EventOrder.Stage.ACT,
                true,
                this::claimVein
        );
    }

    void handleClaimMovement(EventOrder order) {
        // Explosions and pistons change blocks without a break event, so claims, origin records
        // and placed marks are updated here as well.
        order.handle(BlockExplodeEvent.class, EventOrder.Stage.OBSERVE,
                event -> destroyed(event.blockList()));
        order.handle(EntityExplodeEvent.class, EventOrder.Stage.OBSERVE,
                event -> destroyed(event.blockList()));
        order.handle(BlockPistonExtendEvent.class, EventOrder.Stage.OBSERVE,
                event -> moved(event.getBlocks(), event.getDirection()));
        order.handle(BlockPistonRetractEvent.class, EventOrder.Stage.OBSERVE,
                event -> moved(event.getBlocks(), event.getDirection()));
    }

    private void destroyed(List<Block> blocks) {
        // A destroyed block ends any claim cell it belonged to, loses its core origin record and
        // loses its placed mark.
        retireClaims(blocks);
        for (Block block : blocks) {
            CoreOrigins.forget(block);
            if (ChunkMarks.placed(block)) {
                ChunkMarks.placed(block, false);
            }
        }
    }

    private void moved(List<Block> blocks, BlockFace direction) {
        // Both lists are built before destroyed clears the source blocks. Clearing every source
        // before marking any destination keeps a chain of pushed blocks from erasing marks just
        // written. Example: a marked block at y=10 pushed UP is cleared at y=10 and marked at
        // y=11. Claims on moved blocks are retired, not moved.
        List<Block> destinations = blocks.stream()
                .filter(ChunkMarks::placed)
                .map(block -> block.getRelative(direction))
                .toList();
        List<Block> origins = blocks.stream()
                .filter(CoreOrigins::recorded)
                .map(block -> block.getRelative(direction))
                .toList();
        destroyed(blocks);
        origins.forEach(CoreOrigins::record);
        destinations.forEach(block -> ChunkMarks.placed(block, true));
    }

    private void retireClaims(List<Block> blocks) {
        // When no claims are stored, no block needs a lookup.
        if (claims == null || claims.size() == 0) {
            return;
        }
        for (Block block : blocks) {
            claims.mined(block.getWorld().getUID(), MiningClaims.key(
                    block.getX(),
                    block.getY(),
                    block.getZ()
            ));
        }
    }

    /**
     * Right-clicking a deposit ore with the rod while standing claims the connected vein. The
     * handler cancels the interaction and collects up to claimMaxBlocks blocks of the same family.
     * Replacing a claim elsewhere needs a second click. The claim is then stored, unless another
     * player already holds part of the vein.
     */
    public void claimVein(PlayerInteractEvent event) {
        Prospecting.Options option = prospecting;
        // Needs valid prospecting options, the claims switch, the main hand and a right click on a
        // block. Off-hand clicks would otherwise fire a second time.
        if (option == Prospecting.Options.INVALID
                || !claimsEnabled()
                || event.getHand() != EquipmentSlot.HAND
                || event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Player player = event.getPlayer();
        if (player.isSneaking()
                || event.getItem() == null
                || event.getItem().getType() != option.item()
                || event.getClickedBlock() == null
                || !player.hasPermission("vystormveins.claim")) {
            return;
        }
        Block origin = event.getClickedBlock();
        World world = origin.getWorld();
        Set<String> extra = depositOres();
        String family = Prospecting.family(
                origin.getType().getKey().toString(),
                extra
        );
        // A block outside every ore family, or one where the flags deny claiming, is ignored
        // without cancelling the event. The player is told only about the flag denial.
        if (family == null || denied(
                VeinsFlags.Key.MINING_CLAIMS,
                player,
                origin.getLocation(),
                true
        )) {
            return;
        }
        // Cancelling before the scan means the click does not also use the item or the block.
        event.setCancelled(true);
        int maximum = claimMaxBlocks();
        List<int[]> found = VeinMining.collect(
                (x, y, z) -> {
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                        return null;
                    }
                    Block block = world.getBlockAt(x, y, z);
                    return denied(
                            VeinsFlags.Key.MINING_CLAIMS,
                            player,
                            block.getLocation(),
                            false
                    ) ? null : block.getType().getKey().toString();
                },
                origin.getX(),
                origin.getY(),
                origin.getZ(),
                family,
                extra,
                maximum - 1,
                world.getMinHeight(),
                world.getMaxHeight()
        );
        // The origin goes in first, so blocks.getFirst() below is the clicked block and the total
        // is at most maximum.
        List<Long> blocks = new ArrayList<>();
        blocks.add(MiningClaims.key(
                origin.getX(),
                origin.getY(),
                origin.getZ()
        ));
        for (int[] position : found) {
            blocks.add(MiningClaims.key(position[0], position[1], position[2]));
        }
        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        MiningClaims.Claim original = claims.of(id, now).orElse(null);
        long target = blocks.getFirst();
        // A player whose claim lies in another world, or does not contain the clicked block, must
        // click the same block again within 15 seconds. The first click arms a Swap and names the
        // claim that would be dropped. Clicking a block inside the current claim re-claims at
        // once.
        if (original != null && (!original.world().equals(world.getUID())
                || !original.blocks().contains(target))) {
            Swap prior = swaps.remove(id);
            if (prior == null
                    || prior.original() != original
                    || !prior.world().equals(world.getUID())
                    || prior.target() != target
                    || now >= prior.expires()) {
                swaps.put(id, new Swap(original, world.getUID(), target, now + 15_000L));
                say(player, "claim-replace", original.blocks().size(),
                        oreName(player, original.family()));
                return;
            }
        }
        // Any armed swap is discarded once the claim proceeds, so a stale second click cannot
        // apply later.
        swaps.remove(id);
        int minutes = claimMinutes();
        // The claim ends minutes * 60_000 ms from now; 20 minutes gives 1_200_000 ms.
        MiningClaims.Result result = claims.claim(
                player.getUniqueId(),
                player.getName(),
                world.getUID(),
                family,
                blocks,
                now,
                now + minutes * 60_000L
        );
        // taken means another player holds the vein. Minutes left are rounded up with a floor of
        // one: 61 seconds left gives (61_000 + 59_999) / 60_000 = 2.
        if (result.code().equals("taken")) {
            MiningClaims.Claim other = result.claim();
            say(player, "claim-taken", other == null ? "?" : other.ownerName(),
                    other == null ? 0
                            : Math.max(1, (other.until() - now + 59_999) / 60_000));
            return;
        }
        say(
                player,
                "claim-made",
                blocks.size(),
                oreName(player, family),
                minutes
        );
        player.playSound(
                player.getLocation(),
                "minecraft:block.amethyst_block.resonate",
                0.8F,
                1.2F
        );
    }

    void handleBlockEvents(EventOrder order) {
        // The PROTECT stage may cancel a break on someone else's claim. The OBSERVE stage then
        // removes the broken cell from its claim.
        order.handle(BlockBreakEvent.class, EventOrder.Stage.PROTECT,
                this::claimedBreak);
        order.handle(BlockBreakEvent.class, EventOrder.Stage.OBSERVE,
                this::claimMined);
    }

    public void claimedBreak(BlockBreakEvent event) {
        // Skips all work when no claims exist or claims are switched off.
        if (claims.size() == 0 || !enabled(this, Feature.CLAIMS)) return;
        Block block = event.getBlock();
        long key = MiningClaims.key(
                block.getX(),
                block.getY(),
                block.getZ()
        );
        long now = System.currentTimeMillis();
        Optional<MiningClaims.Claim> claim = claims.at(
                block.getWorld().getUID(),
                key,
                now
        );
        if (claim.isEmpty()) return;
        Player player = event.getPlayer();
        UUID owner = claim.get().owner();
        // The owner, holders of the bypass permission and members of the owner's party may break
        // claimed blocks. Everyone else is stopped with an action-bar notice that sayBar limits to
        // one every 3 seconds.
        if (player.getUniqueId().equals(owner)
                || player.hasPermission("vystormveins.claim.bypass")
                || sameParty(owner, player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        sayBar(
                player,
                "claim-blocked",
                claim.get().ownerName(),
                Math.max(1, (claim.get().until() - now + 59_999) / 60_000)
        );
    }

    public void claimMined(BlockBreakEvent event) {
        if (claims.size() == 0 || !enabled(this, Feature.CLAIMS)) return;
        Block block = event.getBlock();
        long key = MiningClaims.key(
                block.getX(),
                block.getY(),
                block.getZ()
        );
        // Only a cell that still belongs to an active claim at this moment is passed to mined.
        if (claims.at(
                block.getWorld().getUID(),
                key,
                System.currentTimeMillis()
        ).isPresent()) {
            claims.mined(block.getWorld().getUID(), key);
        }
    }

    private boolean sameParty(UUID first, UUID second) {
        // Party sharing needs claims.allow-party, which defaults to true, and a core link. A
        // lookup that throws counts as not being in the same party.
        if (!getConfig().getBoolean("claims.allow-party", true)) {
            return false;
        }
        if (core == null) {
            return false;
        }
        try {
            return core.sameParty(first, second);
        } catch (RuntimeException noParties) {
            return false;
        }
    }

    /**
     * Without release, shows the player's claim with block count, ore name and minutes left,
     * rounded up. With release, a second invocation within 15 seconds on the same claim object
     * discards it, and the first only asks for confirmation.
     */
    void claimCommand(CommandSender sender, boolean release) {
        if (!(sender instanceof Player player)) {
            say(sender, "player-only");
            return;
        }
        if (!claimsEnabled()) {
            say(player, "feature-off");
            return;
        }
        long now = System.currentTimeMillis();
        Optional<MiningClaims.Claim> claim = claims.of(player.getUniqueId(), now);
        if (claim.isEmpty()) {
            say(player, "claim-none");
            return;
        }
        if (release) {
            UUID id = player.getUniqueId();
            ReleasePrompt prompt = releases.remove(id);
            if (prompt == null || !prompt.matches(claim.get(), now)) {
                releases.put(id, ReleasePrompt.arm(claim.get(), now));
                say(player, "claim-confirm", claim.get().blocks().size(),
                        oreName(player, claim.get().family()));
                return;
            }
            releaseClaim(player, claim.get());
        } else {
            say(
                    player,
                    "claim-status",
                    claim.get().blocks().size(),
                    oreName(player, claim.get().family()),
                    Math.max(1, (claim.get().until() - now + 59_999) / 60_000)
            );
        }
    }

    /**
     * Discards a claim the player displayed moments ago. Re-checked because the
     * claim may have changed while the prompt waited.
     */
    void releaseClaim(Player player, MiningClaims.Claim displayed) {
        if (!player.hasPermission("vystormveins.claim")) {
            say(player, "denied");
        } else if (!claimsEnabled()) {
            say(player, "feature-off");
        } else if (displayed == null
                || claimOf(player.getUniqueId()).orElse(null) != displayed) {
            say(player, "claim-changed");
        } else {
            // The claim is released by owner, and any pending release prompt is cleared with it.
            claims.release(player.getUniqueId());
            releases.remove(player.getUniqueId());
            say(player, "claim-released");
        }
    }

    /**
     * For each player, the last time in milliseconds each action-bar key was shown. sayBar
     * throttles on it, and rewardNotice checks it for blocking notices.
     */
    private final Map<UUID, Map<String, Long>> barNotices = new HashMap<>();
    private DeepVeins deepVeins;

    Settings settings() {
        return settings;
    }

    void sayBar(Player player, String key, Object... values) {
        // Shows an action-bar message at most once every 3 seconds per player and key. Repeated
        // triggers at 0 s, 1 s and 3.5 s show at 0 s and 3.5 s.
        long now = System.currentTimeMillis();
        Map<String, Long> reasons = barNotices.computeIfAbsent(
                player.getUniqueId(),
                id -> new HashMap<>()
        );
        Long last = reasons.get(key);
        if (last != null && now - last < 3_000L) {
            return;
        }
        reasons.put(key, now);
        bar(player, key, values);
    }

    /**
     * Experience still waiting per player, summed until the one-second flush scheduled by
     * queueReward.
     */
    private final Map<UUID, Integer> rewards = new HashMap<>();

    /** Batches consecutive rewards into one notice per player and second. */
    void queueReward(Player miner, int experience) {
        if (!feedback(miner, "rewards")) {
            return;
        }
        UUID id = miner.getUniqueId();
        // Only the first reward in a window schedules the flush, and later ones add to the sum.
        // Example: 3 then 5 xp within 20 ticks produce one notice of 8.
        boolean schedule = !rewards.containsKey(id);
        rewards.merge(id, experience, Integer::sum);
        if (schedule) {
            getServer().getScheduler().runTaskLater(this, () -> {
                // Removing the entry when the task runs lets the next reward start a new window.
                // The feedback setting is checked again, since the player may have turned rewards
                // off in the meantime.
                int xp = rewards.remove(id);
                if (miner.isOnline() && feedback(miner, "rewards")) {
                    rewardNotice(miner, xp);
                }
            }, 20L);
        }
    }

    /** Shows the reward and plays a sound unless a blocking notice was just shown. */
    void rewardNotice(Player player, int experience) {
        // Stays silent when any of the listed blocking notices was shown within the last 3
        // seconds, so a reward does not overwrite it on the action bar.
        Map<String, Long> reasons = barNotices.getOrDefault(player.getUniqueId(), Map.of());
        long cutoff = System.currentTimeMillis() - 3_000L;
        if (List.of("claim-blocked", "deep-needs", "core-contact")
                .stream().anyMatch(key -> reasons.getOrDefault(key, 0L) > cutoff)) {
            return;
        }
        bar(player, "reward-xp", experience);
        player.playSound(
                player.getLocation(),
                "minecraft:block.amethyst_cluster.break",
                1.0F,
                0.6F
        );
    }

    private void bar(Player player, String key, Object... values) {
        bar(player, texts.component(player, key, values));
    }

    private void bar(Player player, Component component) {
        // Uses the Adventure action-bar method when the server provides it. On a LinkageError, the
        // component is serialized to JSON and sent through the BungeeCord chat API instead.
        try {
            player.sendActionBar(component);
        } catch (LinkageError unavailable) {
            String json = GsonComponentSerializer.gson().serialize(component);
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    ComponentSerializer.parse(json));
        }
    }

    /**
     * Prospecting options shared with claimVein and the tutorial. INVALID means the config section
     * was rejected and the rod stays suspended until a reload.
     */
    private volatile Prospecting.Options prospecting = Prospecting.Options.DEFAULTS;

    /**
     * Handles the rod's right click. It checks the item, the sneak rule and the permission, and
     * leaves standing clicks on ore to claimVein. It then applies the cooldown, scans for deposit
     * ores within the radius, and reports the nearest find by action bar, optional chat lines, a
     * pitched sound and a particle trail.
     */
    public void prospect(PlayerInteractEvent event) {
        Prospecting.Options options = prospecting; // one value for the whole event
        if (!options.enabled() || event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        if (event.getItem() == null
                || event.getItem().getType() != options.item()
                || (options.sneak() && !player.isSneaking())
                || !player.hasPermission("vystormveins.prospect")) {
            return;
        }
        // Standing players clicking an ore claim it instead of prospecting.
        if (!player.isSneaking()
                && claimsEnabled()
                && player.hasPermission("vystormveins.claim")
                && event.getClickedBlock() != null
                && Prospecting.family(
                event.getClickedBlock().getType().getKey().toString(),
                depositOres()) != null) {
            return;
        }
        // Flags are checked at the clicked block, or at the player's position for a click into the
        // air.
        Location action = event.getClickedBlock() == null
                ? player.getLocation() : event.getClickedBlock().getLocation();
        if (denied(VeinsFlags.Key.PROSPECTING, player, action, true)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long ready = prospectCooldowns.get(player.getUniqueId());
        if (ready != null && now < ready) {
            // Remaining seconds round up: 1_200 ms left shows (1_200 + 999) / 1_000 = 2.
            sayBar(
                    player,
                    "prospect-cooldown",
                    (ready - now + 999) / 1_000
            );
            return;
        }
        // The cooldown starts before the scan, so empty scans are throttled too.
        prospectCooldowns.put(
                player.getUniqueId(),
                now + options.cooldownMillis()
        );
        World world = player.getWorld();
        Location origin = player.getLocation();
        Set<String> extra = depositOres();
        // A one-element array lets the lambda record that an unloaded chunk was skipped. That
        // turns an empty result into prospect-incomplete instead of prospect-none.
        boolean[] incomplete = {false};
        List<Prospecting.Find> finds = Prospecting.rodScan(
                (x, y, z) -> {
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                        incomplete[0] = true;
                        return null;
                    }
                    Block block = world.getBlockAt(x, y, z);
                    String key = block.getType().getKey().toString();
                    // Ore blocks in denied areas read as null, so they never appear as finds.
                    // Non-ore blocks pass through unchanged.
                    return Prospecting.family(key, extra) != null
                            && denied(
                            VeinsFlags.Key.PROSPECTING,
                            player,
                            block.getLocation(),
                            false
                    ) ? null : key;
                },
                origin.getBlockX(),
                origin.getBlockY(),
                origin.getBlockZ(),
                options.radius(),
                world.getMinHeight(),
                world.getMaxHeight(),
                extra
        );
        // Drops families configured as hidden. An empty list after this counts as finding nothing.
        finds = Prospecting.visible(finds, options.hidden());
        if (finds.isEmpty()) {
            say(
                    player,
                    incomplete[0] ? "prospect-incomplete" : "prospect-none",
                    options.radius()
            );
            return;
        }
        // getFirst is taken as the nearest find, relying on the order rodScan and visible return.
        Prospecting.Find nearest = finds.getFirst();
        String oreFamily = nearest.family();
        String localized = oreName(player, oreFamily);
        // Without Core and a custom name, the client translates the ore name itself.
        Component summary = texts.component(
                player,
                "prospect-line",
                localized,
                Math.round(nearest.distance()),
                direction(player, nearest),
                nearest.count()
        );
        if (core == null && texts.custom("ore-names." + oreFamily) == null) {
            // replaceText swaps only the first literal occurrence of the name for a translatable
            // component.
            summary = summary.replaceText(builder -> builder
                    .matchLiteral(localized)
                    .once()
                    .replacement(Component.translatable(
                            Prospecting.translationKey(oreFamily)
                    )));
        }
        bar(player, summary);
        if (feedback(player, "details")) {
            // Chat detail lines are opt-in per player and limited to options.lines finds.
            for (Prospecting.Find find
                    : finds.subList(0, Math.min(options.lines(), finds.size()))) {
                say(
                        player,
                        "prospect-line",
                        oreName(player, find.family()),
                        Math.round(find.distance()),
                        direction(player, find),
                        find.count()
                );
            }
        }
        // Pitch rises linearly from 0.6 at the radius edge to 1.8 at distance 0. Radius 16 and
        // distance 8 give 0.6 + 1.2 * 0.5 = 1.2, and finds beyond the radius clamp to 0.6.
        float pitch = (float) (0.6D + 1.2D * Math.max(
                0.0D,
                1.0D - nearest.distance() / options.radius()
        ));
        if (feedback(player, "sound")) {
            player.playSound(
                    origin,
                    "minecraft:block.amethyst_block.chime",
                    1.0F,
                    pitch
            );
        }
        // The absolute target is computed once, so each delayed trail points at the same block
        // even if the player moves.
        int targetX = origin.getBlockX() + nearest.dx();
        int targetY = origin.getBlockY() + nearest.dy();
        int targetZ = origin.getBlockZ() + nearest.dz();
        if (options.particles() && feedback(player, "trail")) {
            // Three trails at 0, 10 and 20 ticks. Each one checks again that the player is online
            // and still in the same world.
            for (long delay : new long[]{0L, 10L, 20L}) {
                getServer().getScheduler().runTaskLater(this, () -> trail(
                        player,
                        world,
                        nearest.family(),
                        targetX,
                        targetY,
                        targetZ
                ), delay);
            }
        }
        // The ore map hint is shown once. The invited flag stored in the player's data then stops
        // further hints.
        if (oreMapMenu != null
                && oreMap.enabled()
                && player.hasPermission("vystormveins.map")
                && !feedback(player, "invited")) {
            oreMapMenu.hint(player);
            setFeedback(player, "invited", true);
        }
    }

    /** Sound, trail and rewards are on by default, other settings are opt-in. */
    static boolean feedback(Player player, String key) {
        // Stored per player as a byte under vystormveins:feedback_<key>. An unset key counts as on
        // for sound, trail and rewards, and off for anything else, such as details or invited.
        NamespacedKey tag = new NamespacedKey(
                "vystormveins",
                "feedback_" + key
        );
        boolean defaultOn = Set.of("sound", "trail", "rewards").contains(key);
        return player.getPersistentDataContainer().getOrDefault(
                tag,
                PersistentDataType.BYTE,
                (byte) (defaultOn ? 1 : 0)
        ) != 0;
    }

    void setFeedback(Player player, String key, boolean value) {
        player.getPersistentDataContainer().set(
                new NamespacedKey("vystormveins", "feedback_" + key),
                PersistentDataType.BYTE,
                (byte) (value ? 1 : 0)
        );
    }

    Set<String> depositOres() {
        // Collects the ore and deep ore of every deposit rule. They are passed as the extra set,
        // so Prospecting.family also recognises these materials. Empty when settings is null.
        Set<String> extra = new HashSet<>();
        Settings current = settings;
        if (current != null) {
            for (VeinRule rule : current.rules()) {
                extra.add(rule.ore());
                if (rule.deepOre() != null) {
                    extra.add(rule.deepOre());
                }
            }
        }
        return extra;
    }

    VeinMining.Options veinMining() {
        return veinMining;
    }

    MiningSafety.Options miningSafety() {
        return miningSafety;
    }

    OreMap.Options oreMap() {
        return oreMap;
    }

    Prospecting.Options prospectingOptions() {
        return prospecting;
    }

    Regrowth regrowth() {
        return regrowth;
    }

    VeinsTexts texts() {
        return texts;
    }

    void fullJournal(CommandSender sender) {
        // off has already told the sender when the journal switch is off.
        if (off(sender, Feature.JOURNAL)) {
            return;
        }
        journal.show(sender, true);
    }

    void journal(CommandSender sender) {
        if (off(sender, Feature.JOURNAL)) {
            return;
        }
        journal.show(sender);
    }

    /**
     * Draws particles from the eye toward the target, starting 0.8 blocks out and stepping 0.3
     * blocks up to 4 blocks or the target distance, whichever is shorter. A distant target
     * therefore gets about eleven points, from 0.8 to 3.8 blocks.
     */
    private void trail(
            Player player,
            World world,
            String family,
            int targetX,
            int targetY,
            int targetZ
    ) {
        if (!player.isOnline() || !player.getWorld().equals(world)) {
            return;
        }
        Location eye = player.getEyeLocation();
        double[] to = Prospecting.towards(
                eye.getX(),
                eye.getY(),
                eye.getZ(),
                targetX,
                targetY,
                targetZ
        );
        // A null result means there is no direction to draw. Otherwise to[3] holds the distance
        // used as the cap.
        if (to == null) {
            return;
        }
        Vector direction = new Vector(to[0], to[1], to[2]);
        double length = to[3];
        Particle.DustOptions color =
                new Particle.DustOptions(oreColor(family), 1.0F);
        for (double step = 0.8; step <= Math.min(4.0, length); step += 0.3) {
            player.spawnParticle(
                    Particle.DUST,
                    eye.clone().add(direction.clone().multiply(step)),
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    color
            );
        }
    }

    String direction(Prospecting.Find find) {
        // Uses the viewer-less overload, so word falls back to the default texts.
        return direction(null, find);
    }

    String direction(CommandSender viewer, Prospecting.Find find) {
        // When heading returns null, only above or below is shown, chosen by the sign of dy; a dy
        // of 0 counts as below. Otherwise the result is the heading word and the vertical word
        // joined by a comma.
        String horizontal = Prospecting.heading(find.dx(), find.dz());
        if (horizontal == null) {
            return word(viewer, "directions." + (find.dy() > 0 ? "above" : "below"));
        }
        return word(viewer, "directions." + horizontal) + ", "
                + word(viewer, "directions." + Prospecting.vertical(find.dy()));
    }

    String oreName(String family) {
        // Uses the viewer-less overload, so the default texts supply the name.
        return oreName(null, family);
    }

    String oreName(CommandSender viewer, String family) {
        // A missing translation comes back as the path itself. That case is detected and replaced
        // by the bare family name.
        String name = word(viewer, "ore-names." + family);
        return name.equals("ore-names." + family) ? family : name;
    }

    String word(CommandSender viewer, String path) {
        // Before texts exist, reads the legacy config location and falls back to the path itself.
        if (texts != null) {
            return texts.word(viewer, path);
        }
        return getConfig().getString(VeinsTexts.legacyPath(path), path);
    }

    static Color oreColor(String family) {
        // Dust colour for the trail particles. Families not listed, including ores added by
        // deposit rules, get the default colour.
        return switch (family) {
            case "coal" -> Color.fromRGB(45, 45, 45);
            case "iron" -> Color.fromRGB(216, 175, 147);
            case "copper" -> Color.fromRGB(226, 122, 80);
            case "gold", "nether_gold" -> Color.fromRGB(250, 215, 60);
            case "redstone" -> Color.fromRGB(225, 30, 30);
            case "lapis" -> Color.fromRGB(40, 80, 210);
            case "diamond" -> Color.fromRGB(90, 232, 222);
            case "emerald" -> Color.fromRGB(30, 205, 90);
            case "nether_quartz" -> Color.fromRGB(240, 235, 225);
            case "ancient_debris" -> Color.fromRGB(110, 72, 60);
            default -> Color.fromRGB(170, 110, 230);
        };
    }

    @EventHandler
    public void changedWorld(PlayerChangedWorldEvent event) {
        previews.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public void onDisable() {
        // Clearing settings first makes any populator call still running skip generation. Each
        // store below is saved in its own try, so one failure does not block the others.
        settings = null;
        // Claims are saved only if they loaded at startup, so a claims.yml that failed to load is
        // not overwritten.
        if (claimStoreReady) {
            try {
                claims.save(
                        getDataFolder().toPath().resolve("claims.yml"),
                        System.currentTimeMillis()
                );
            } catch (IOException exception) {
                getLogger().severe("Could not save claims.yml: "
                        + reason(exception));
            }
        }
        if (regrowth != null) {
            try {
                regrowth.close();
            } catch (RuntimeException failure) {
                getLogger().severe("Could not save regrowth state: " + failure);
            }
            regrowth = null;
        }
        if (minedTotals != null) {
            try {
                minedTotals.saveIfDirty();
            }
            catch (RuntimeException failure) {
                getLogger().severe(
                        "Could not save rankings.json: " + failure);
            }
            minedTotals = null;
        }
        // Removes the shared populator from every world, so worlds stop calling into the disabled
        // plugin.
        getServer().getWorlds().forEach(world -> world.getPopulators().remove(populator));
        previews.clear();
    }

    /**
     * Dispatches on the command name rather than the label, so aliases reach the same branch. The
     * final branch serves /vveins and any other command name, with the admin actions status,
     * reload, preview, apply and cancel.
     */
    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] arguments
    ) {
        if (recovery) {
            // In recovery mode every command is swallowed except /vveins reload from an admin.
            // Even then the sender sees no usage message.
            if (command != null && command.getName().equalsIgnoreCase("vveins")
                    && arguments.length == 1 && arguments[0].equalsIgnoreCase("reload")
                    && sender.hasPermission("vystormveins.admin")) {
                // Reruns the full startup. Success clears recovery and registers everything that
                // was skipped.
                startConfigured();
                if (!recovery) {
                    say(sender, "reloaded");
                } else {
                    sender.sendMessage("Check the configuration error in the server log.");
                }
            }
            return true;
        }
        if (command != null && command.getName().equalsIgnoreCase("veinpreset")) {
            preset(sender, arguments);
            return true;
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinreconcile")) {
            if (!sender.hasPermission("vystormveins.admin")) {
                say(sender, "denied");
                return true;
            }
            // Needs an online player, looked up by exact name, and an open rankings store. The
            // target's ranking total is set to the journal total and saved at once, and the old
            // and new values are logged.
            Player target = arguments.length == 1
                    ? getServer().getPlayerExact(arguments[0]) : null;
            if (target == null || minedTotals == null) {
                say(sender, "reconcile-usage");
                return true;
            }
            long total = MiningJournal.total(journalCounts(target));
            long old = minedTotals.mined(target.getUniqueId());
            minedTotals.reconcile(
                    target.getUniqueId(),
                    target.getName(),
                    total
            );
            minedTotals.saveIfDirty();
            getLogger().info(sender.getName() + " reconciled "
                    + target.getUniqueId() + " from " + old
                    + " to " + total);
            say(sender, "reconciled", target.getName(), old, total);
            return true;
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinclaimadmin")) {
            if (!(sender instanceof Player player)) {
                say(sender, "player-only");
                return true;
            }
            if (!sender.hasPermission("vystormveins.admin")) {
                say(sender, "denied");
                return true;
            }
            if (!claimsEnabled()) {
                say(sender, "feature-off");
                return true;
            }
            // Targets the block the player is looking at within 6 blocks. No target, or a block
            // outside any active claim, gives claim-target-none.
            Block target = player.getTargetBlockExact(6);
            MiningClaims.Claim claim = target == null ? null
                    : claims.at(
                    target.getWorld().getUID(),
                    MiningClaims.key(
                            target.getX(), target.getY(), target.getZ()
                    ),
                    System.currentTimeMillis()
            ).orElse(null);
            if (claim == null) {
                say(sender, "claim-target-none");
                return true;
            }
            // Staff release also takes two steps: the second request within 15 seconds on the same
            // claim object releases it and logs who did it and where.
            if (arguments.length == 1
                    && arguments[0].equalsIgnoreCase("release")) {
                long now = System.currentTimeMillis();
                ReleasePrompt prompt = staffReleases.remove(player.getUniqueId());
                if (prompt == null || !prompt.matches(claim, now)) {
                    staffReleases.put(player.getUniqueId(),
                            ReleasePrompt.arm(claim, now));
                    say(sender, "staff-confirm", claim.ownerName());
                } else {
                    claims.release(claim.owner());
                    getLogger().info(player.getName() + " released claim of "
                            + claim.owner() + " at " + target.getLocation());
                    say(sender, "staff-released", claim.ownerName());
                }
            } else {
                say(
                        sender,
                        "claim-taken",
                        claim.ownerName(),
                        Math.max(
                                1,
                                (claim.until() - System.currentTimeMillis() + 59_999)
                                        / 60_000
                        )
                );
            }
            return true;
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinfeedback")) {
            if (!(sender instanceof Player player)) {
                say(sender, "player-only");
                return true;
            }
            if (arguments.length != 1
                    || !List.of("sound", "trail", "details", "rewards")
                    .contains(arguments[0])) {
                say(
                        player,
                        "command-usage",
                        "/veinfeedback sound | trail | details | rewards"
                );
                return true;
            }
            // Flips the stored value, so the first toggle of an option that is on by default turns
            // it off.
            boolean next = !feedback(player, arguments[0]);
            setFeedback(player, arguments[0], next);
            say(player, next ? "feedback-on" : "feedback-off", arguments[0]);
            return true;
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinjournal")) {
            // No argument shows the journal. full shows the full view, and only to players.
            if (arguments.length == 0) {
                journal(sender);
            } else if (arguments.length == 1
                    && arguments[0].equalsIgnoreCase("full")
                    && sender instanceof Player) {
                fullJournal(sender);
            } else {
                say(sender, "command-usage", "/" + label);
            }
            return true;
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinclaim")) {
            if (!sender.hasPermission("vystormveins.claim")) {
                say(sender, "denied");
            } else if (arguments.length == 0) {
                claimCommand(sender, false);
            } else if (arguments.length == 1
                    && arguments[0].equalsIgnoreCase("release")) {
                claimCommand(sender, true);
            } else {
                say(sender, "command-usage", "/" + label + " [release]");
            }
            return true;
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinmap")) {
            if (arguments.length == 0) {
                veinMap(sender);
            } else {
                say(sender, "command-usage", "/" + label);
            }
            return true;
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinmine")) {
            if (!sender.hasPermission("vystormveins.veinmine")) {
                say(sender, "denied");
            } else if (arguments.length != 0) {
                say(sender, "veinmine-usage");
            } else {
                toggleVeinMining(sender);
            }
            return true;
        }
        // Everything past here is the admin command, so the permission is checked once for all its
        // actions.
        if (!sender.hasPermission("vystormveins.admin")) {
            say(sender, "denied");
            return true;
        }
        if (arguments.length > 1) {
            say(
                    sender,
                    "usage",
                    label,
                    String.join(" | ", adminActions(sender))
            );
            return true;
        }
        // No argument means status. Lowercasing with Locale.ROOT keeps locales such as Turkish
        // from changing letters in the action names.
        String action = arguments.length == 0
                ? "status"
                : arguments[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "status" -> status(sender);
            case "reload" -> reloadCommand(sender);
            case "preview", "cancel", "apply" -> {
                if (!(sender instanceof Player player)) {
                    say(sender, "player-only");
                } else if (action.equals("preview")) {
                    preview(player);
                } else if (action.equals("cancel")) {
                    cancel(player);
                } else {
                    apply(player);
                }
            }
            default -> say(
                    sender,
                    "usage",
                    label,
                    String.join(" | ", adminActions(sender))
            );
        }
        return true;
    }

    void toggleVeinMining(CommandSender sender) {
        if (!sender.hasPermission("vystormveins.veinmine")) {
            say(sender, "denied");
        } else if (sender instanceof Player player) {
            say(
                    player,
                    VeinMining.toggle(player)
                            ? "veinmine-enabled" : "veinmine-disabled"
            );
            if (!veinMining.enabled()) {
                say(player, "veinmine-server-off");
            }
        } else {
            say(sender, "player-only");
        }
    }

    void veinMap(CommandSender sender) {
        // Needs a player, the ore map option and a core-provided menu, checked in that order.
        if (!(sender instanceof Player player)) {
            say(sender, "player-only");
        } else if (!oreMap.enabled()) {
            say(sender, "feature-off");
        } else if (oreMapMenu == null) {
            say(sender, "map-needs-core");
        } else {
            oreMapMenu.open(player);
        }
    }

    private void guarded(CommandSender sender, Runnable action) {
        // Turns any exception from a command body into a logged warning and a generic failed
        // message, so the command still returns normally.
        try {
            action.run();
        } catch (Exception failure) {
            getLogger().warning("Command failed: " + failure);
            say(sender, "failed");
        }
    }

    void status(CommandSender sender) {
        // Prints one line per subsystem from the current option objects. The regrowth line shows
        // the tracker's three counts and its cell limit.
        guarded(sender, () -> {
            say(
                    sender,
                    "status",
                    settings.worlds(),
                    settings.rules().size(),
                    generated.sum(),
                    placed.sum()
            );
            Regrowth tracker = regrowth;
            if (tracker != null && tracker.enabled()) {
                int[] values = tracker.counts();
                say(
                        sender,
                        "status-regrowth",
                        values[0],
                        values[1],
                        values[2],
                        tracker.maxCells()
                );
            } else {
                say(sender, "status-regrowth-off");
            }
            say(
                    sender,
                    prospecting.enabled()
                            ? "status-prospecting"
                            : "status-prospecting-off",
                    prospecting.item().getKey().getKey(),
                    prospecting.radius()
            );
            if (prospecting.enabled() && !prospecting.hidden().isEmpty()) {
                say(
                        sender,
                        "status-prospecting-hidden",
                        String.join(
                                ", ",
                                prospecting.hidden().stream()
                                        .map(family -> oreName(sender, family))
                                        .sorted()
                                        .toList()
                        )
                );
            }
            if (veinMining.enabled()) {
                say(
                        sender,
                        "status-veinmine",
                        veinMining.maxBlocks(),
                        word(
                                sender,
                                veinMining.sneak()
                                        ? "status-sneak"
                                        : "status-no-sneak"
                        )
                );
            } else {
                say(sender, "status-veinmine-off");
            }
            say(
                    sender,
                    miningSafety.enabled()
                        ? "status-safety-on"
                        : "status-safety-off"
            );
            if (!oreMap.enabled()) {
                say(sender, "status-map-off");
            } else if (oreMapMenu == null) {
                say(sender, "status-map-no-core");
            } else {
                say(sender, "status-map", oreMap.depth());
            }
            if (claimsEnabled()) {
                say(
                        sender,
                        "status-claims",
                        claimMinutes(),
                        claimMaxBlocks()
                );
            } else {
                say(sender, "status-claims-off");
            }
            // Deep veins count as active only with enabled options and a deposit rule whose id is
            // deep-vein.
            DeepVeins.Options deep = deepVeins == null
                    ? null : deepVeins.options();
            if (deepVeinsActive(deep, settings)) {
                say(
                        sender,
                        "status-deep",
                        deep.players(),
                        deep.radius(),
                        deep.maxY()
                );
            } else {
                say(sender, "status-deep-off");
            }
        });
    }

    /**
     * Reads and validates every section into locals first. Only when all of them succeed are the
     * fields replaced together, followed by the dependents that read them, so a bad file leaves
     * everything as it was.
     */
    void reloadCommand(CommandSender sender) {
        guarded(sender, () -> {
            Settings next;
            Prospecting.Options nextProspecting;
            VeinMining.Options nextVeinMining;
            OreMap.Options nextOreMap;
            MiningSafety.Options nextMiningSafety;
            Feature.Switches nextSwitches;
            try {
                YamlConfiguration config = readConfigFile(
                        new File(getDataFolder(), "config.yml"),
                        bundledConfig()
                );
                next = Settings.read(config);
                DeepVeins.Options.read(config);
                nextProspecting = Prospecting.Options.read(config);
                nextVeinMining = VeinMining.Options.read(config);
                nextOreMap = OreMap.Options.read(config);
                nextMiningSafety = MiningSafety.Options.read(config);
                nextSwitches = Feature.Switches.read(config);
                Settings.warnRanges(config, getLogger()::warning);
                warnConfiguration(next);
            } catch (Exception invalid) {
                getLogger().severe(
                        "config.yml not reloaded (the file was not changed), "
                                + "previous settings stay active: " + reason(invalid));
                say(sender, "reload-failed", reason(invalid));
                return;
            }
            settings = next;
            prospecting = nextProspecting;
            veinMining = nextVeinMining;
            oreMap = nextOreMap;
            miningSafety = nextMiningSafety;
            switches = nextSwitches;
            // Switching claims off drops every claim and any pending release or swap prompts.
            if (!claimsEnabled()) {
                claims.clear();
                releases.clear();
                swaps.clear();
            }
            // Previews are dropped because they hold the old Settings object and would be refused
            // by apply anyway. Rod and map cooldowns restart.
            previews.clear();
            prospectCooldowns.clear();
            if (oreMapMenu != null) oreMapMenu.clearCooldowns();
            // Refreshes getConfig, so readers that use it directly, such as the claim limits, the
            // regrowth options and the fallback messages, see the new file.
            reloadConfig();
            configureRegrowth();
            if (deepVeins != null) deepVeins.apply();
            if (texts != null) texts.reload();
            if (core != null) flags = core.flags(this);
            updateTutorial();
            updatePreviewMenu();
            applySwitches();
            applyRankings();
            say(sender, "reloaded");
        });
    }

    private void updateTutorial() {
        // Without a core link there is nothing to register or hide. Otherwise the tutorial switch
        // decides between the two.
        if (core == null) {
            return;
        }
        try {
            if (on(Feature.TUTORIAL)) {
                core.registerTutorial(this);
            } else {
                core.hideTutorial(this);
            }
        } catch (RuntimeException | LinkageError unavailable) {
            getLogger().fine("Tutorial unavailable: " + unavailable);
        }
    }

    /**
     * setup.yml is rewritten by Guides.setup with the loaded and configured world names. Tutorial
     * files are rewritten with the current options once settings exist. Every other resource
     * passes through unchanged.
     */
    @Override
    public InputStream getResource(String name) {
        InputStream resource = super.getResource(name);
        if (resource == null) {
            return null;
        }
        if (name.equals("setup.yml") && getServer() != null) {
            List<String> worlds = getServer().getWorlds().stream()
                    .map(World::getName).toList();
            return worlds.isEmpty() ? resource
                    : Guides.setup(resource, worlds, getConfig().getStringList("worlds"));
        }
        if (settings != null && name.matches("tutorial(?:_[a-z_]+)?\\.yml")) {
            // tutorial.yml maps to en. tutorial_de.yml gives de, because substring drops the
            // 9-character tutorial_ prefix and the 4-character .yml suffix.
            String locale = name.equals("tutorial.yml")
                    ? "en" : name.substring(9, name.length() - 4);
            try (InputStream language = super.getResource("lang/" + locale + ".yml")) {
                // Without a matching language file, the tutorial is returned unmodified.
                if (language == null) {
                    return resource;
                }
                return Guides.tutorial(
                        resource,
                        YamlConfiguration.loadConfiguration(
                                new InputStreamReader(language, StandardCharsets.UTF_8)
                        ),
                        prospecting,
                        veinMining,
                        oreMap.enabled(),
                        on(Feature.JOURNAL)
                );
            } catch (IOException failure) {
                // getResource cannot throw checked exceptions, so an IOException, for example from
                // closing the language stream, is rethrown unchecked.
                throw new UncheckedIOException(failure);
            }
        }
        return resource;
    }

    private void updatePreviewMenu() {
        // Without a core link the preview menu is not offered.
        if (core == null) {
            return;
        }
        try {
            core.registerPreview(this);
        } catch (RuntimeException | LinkageError unavailable) {
            getLogger().fine("Preview menu unavailable: " + unavailable);
        }
    }

    void preview(Player player) {
        preview(player, false);
    }

    private Predicate<Generation.Position> editable(
            Player player,
            int chunkX,
            int chunkZ
    ) {
        // Builds the filter a regeneration may touch. The core's editable area comes first,
        // allowing everything when there is no core link. Per position, a block marked as placed
        // or one with tile state, such as a chest, is then excluded.
        World world = player.getWorld();
        Predicate<Generation.Position> area = core == null
                ? ignored -> true
                : core.editable(this, player, chunkX, chunkZ);
        return position -> {
            if (!area.test(position)) {
                return false;
            }
            Block block = world.getBlockAt(
                    position.x(),
                    position.y(),
                    position.z()
            );
            return !ChunkMarks.placed(block)
                    && !(block.getState() instanceof TileState);
        };
    }

    void preview(Player player, boolean view) {
        // Plans a regeneration of the player's current chunk without changing it. Block x 37 maps
        // to chunk 2 through x >> 4. The preview lasts 30 seconds by System.nanoTime and replaces
        // any earlier one.
        if (off(player, Feature.CHUNK_PREVIEW)) {
            return;
        }
        guarded(player, () -> {
            World w = player.getWorld();
            int x = player.getLocation().getBlockX() >> 4, z = player.getLocation().getBlockZ() >> 4;
            // An unlisted world or an unloaded chunk is reported as world-disabled.
            if (!settings.worlds().contains(w.getName()) || !w.isChunkLoaded(x, z)) {
                say(player, "world-disabled");
                return;
            }
            // The plan fills this TreeMap through its callback with a count per material.
            Map<String, Integer> materials = new TreeMap<>();
            Generation.Plan plan = Generation.plan(
                    Generation.world(w),
                    w.getSeed(),
                    x,
                    z,
                    settings,
                    materials::putAll,
                    editable(player, x, z)
            );
            Generation.Result result = plan.result();
            Preview p = new Preview(
                    w.getUID(),
                    x,
                    z,
                    settings,
                    System.nanoTime() + 30_000_000_000L,
                    plan
            );
            previews.put(player.getUniqueId(), p);
            // Inhabited time above zero means players have already spent time in the chunk, so a
            // warning comes before the summary.
            if (w.getChunkAt(x, z).getInhabitedTime() > 0) {
                say(player, "preview-inhabited");
            }
            say(player, "preview", x, z, result.removed(), result.placed());
            // Lists the eight materials with the highest counts, ties broken alphabetically. The
            // rest are summarised as a number: twelve materials show eight lines and a more line
            // of 4.
            materials.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                            .thenComparing(Map.Entry.comparingByKey()))
                    .limit(8)
                    .forEach(entry -> say(player, "preview-material", entry.getKey(), entry.getValue()));
            if (materials.size() > 8) {
                say(player, "preview-material-more", materials.size() - 8);
            }
            // With view set and a menu available, the same preview object is handed to the menu,
            // which later calls finishPreview with it.
            if (view && oreMapMenu != null) {
                oreMapMenu.confirmPreview(player, p, result.removed(), result.placed());
            }
        });
    }

    void finishPreview(Player player, Preview expected, boolean accepted) {
        // A menu callback: it acts only if the stored preview is the exact object the menu showed.
        // A newer or missing preview asks for a fresh one.
        if (!player.hasPermission("vystormveins.admin")) {
            say(player, "denied");
        } else if (previews.get(player.getUniqueId()) != expected) {
            say(player, "preview-needed");
        } else if (accepted) {
            apply(player);
        } else {
            cancel(player);
        }
    }

    void cancel(Player player) {
        if (off(player, Feature.CHUNK_PREVIEW)) {
            return;
        }
        guarded(player, () -> {
            if (previews.remove(player.getUniqueId()) == null) {
                say(player, "no-preview");
            } else {
                say(player, "cancelled");
            }
        });
    }

    /**
     * Applies a stored plan only if it is unexpired, was planned with the current Settings object,
     * and the player still stands in the same loaded chunk of the same world. The plan must still
     * match the world, and every change must still be editable. A backup is written first, and if
     * that fails nothing changes.
     */
    void apply(Player player) {
        if (off(player, Feature.CHUNK_PREVIEW)) {
            return;
        }
        guarded(player, () -> {
            // Removed at once, so a preview can be applied at most once, even if a later check
            // fails.
            Preview p = previews.remove(player.getUniqueId());
            if (p != null && System.nanoTime() > p.expires) {
                say(player, "preview-expired");
                return;
            }
            if (p == null || System.nanoTime() > p.expires || p.settings != settings
                    || !player.getWorld().getUID().equals(p.world)
                    || player.getLocation().getBlockX() >> 4 != p.x
                    || player.getLocation().getBlockZ() >> 4 != p.z
                    || !player.getWorld().isChunkLoaded(p.x, p.z)) {
                say(player, "preview-needed");
                return;
            }
            BlockVolume world = Generation.world(player.getWorld());
            // Checks the plan against the live world and runs the editable filter again. Blocks
            // placed or protected since the preview stop the apply.
            if (!p.plan.matches(world)
                    || !p.plan.changes().stream()
                    .map(Generation.Change::at)
                    .allMatch(editable(player, p.x, p.z))) {
                say(player, "preview-needed");
                return;
            }
            try {
                Path history = getDataFolder().toPath().resolve("regeneration-history");
                Files.createDirectories(history);
                YamlConfiguration backup = new YamlConfiguration();
                backup.set("world", p.world.toString());
                backup.set("actor", player.getUniqueId().toString());
                // Each backup line is x y z, then the original block data, then the replacement.
                // The original is read from the world before apply runs.
                backup.set("changes", p.plan.changes().stream().map(change -> {
                    Generation.Position at = change.at();
                    String original = player.getWorld().getBlockAt(
                            at.x(),
                            at.y(),
                            at.z()
                    ).getBlockData().getAsString();
                    return at.x() + " " + at.y() + " " + at.z() + " "
                            + original + " " + change.replacement();
                }).toList());
                // createTempFile gives each application a unique file under regeneration-history,
                // named after the chunk, such as chunk-2-5- followed by a generated part.
                backup.save(Files.createTempFile(
                        history,
                        "chunk-" + p.x + "-" + p.z + "-",
                        ".yml"
                ).toFile());
            } catch (IOException failure) {
                getLogger().severe("Could not save regeneration backup: "
                        + reason(failure));
                say(player, "failed");
                return;
            }
            // Only after the backup is saved does the plan change the world. coreOrigins and
            // regrowth are then told about the new blocks.
            p.plan.apply(world);
            CoreOrigins.applied(
                    player.getWorld().getChunkAt(p.x, p.z),
                    p.plan
            );
            if (regrowth != null) {
                regrowth.generated(p.world, p.plan.ores());
            }
            Generation.Result result = p.plan.result();
            say(player, "applied", result.removed(), result.placed());
        });
    }

    /**
     * Loads the file with only the bundled deep-veins leaf values as defaults. Missing deep-veins
     * keys read the bundled values, while every other section reads exactly what the file says.
     * Throws on unreadable or invalid YAML.
     */
    static YamlConfiguration readConfigFile(
            File file,
            YamlConfiguration bundled
    ) throws Exception {
        YamlConfiguration next = new YamlConfiguration();
        next.load(file);
        YamlConfiguration defaults = new YamlConfiguration();
        ConfigurationSection deep = bundled.getConfigurationSection("deep-veins");
        if (deep != null) {
            for (String key : deep.getKeys(true)) {
                if (!deep.isConfigurationSection(key)) {
                    defaults.set("deep-veins." + key, deep.get(key));
                }
            }
        }
        next.setDefaults(defaults);
        return next;
    }

    static boolean deepVeinsActive(DeepVeins.Options deep, Settings settings) {
        // Needs enabled deep-vein options, loaded settings and a rule with the id deep-vein.
        return deep != null && deep.enabled() && settings != null
                && settings.rules().stream()
                .anyMatch(rule -> rule.id().equals(DeepVeins.DEPOSIT));
    }

    /** Bounded one-line cause for operations and administrative feedback. */
    static String reason(Throwable failure) {
        // YAML syntax errors are described by YamlCheck instead of the raw parser message.
        if (failure instanceof InvalidConfigurationException) {
            return YamlCheck.describe(failure);
        }
        String message = failure.getMessage();
        if (message == null || message.isBlank()) {
            return failure.getClass().getSimpleName();
        }
        // Keeps the first line of the message and cuts it to 160 characters: a 200-character line
        // becomes its first 157 characters plus "...".
        return YamlCheck.bounded(message);
    }

    void say(CommandSender sender, String key, Object... values) {
        // Without texts, falls back to messages.<key> from the config, or to the key itself. {0},
        // {1} and so on are replaced by the values in order, so "{0} of {1}" with 3 and 5 becomes
        // "3 of 5".
        if (texts != null) {
            texts.say(sender, key, values);
            return;
        }
        String text = getConfig().getString("messages." + key, key);
        for (int i = 0; i < values.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(values[i]));
        }
        sender.sendMessage("[VystormVeins] " + text);
    }

    private List<String> adminActions(CommandSender sender) {
        // The preview actions are offered only to players while the chunk preview switch is on.
        // Consoles and players with the switch off see status and reload.
        return sender instanceof Player && on(Feature.CHUNK_PREVIEW)
                ? List.of("status", "reload", "preview", "apply", "cancel") : List.of("status", "reload");
    }

    /**
     * Mirrors the branches of onCommand and filters suggestions by prefix. Some branches lowercase
     * the typed argument with Locale.ROOT first, while veinpreset, veinclaimadmin, veinfeedback
     * and veinjournal compare it as typed.
     */
    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] arguments
    ) {
        if (recovery) {
            // In recovery mode only reload is suggested, and only to admins on /vveins.
            return command != null && command.getName().equalsIgnoreCase("vveins")
                    && sender.hasPermission("vystormveins.admin") && arguments.length == 1
                    && "reload".startsWith(arguments[0].toLowerCase(Locale.ROOT))
                    ? List.of("reload") : List.of();
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinclaim")) {
            return sender instanceof Player
                    && claimsEnabled()
                    && sender.hasPermission("vystormveins.claim")
                    && arguments.length == 1
                    && "release".startsWith(
                    arguments[0].toLowerCase(Locale.ROOT)
            ) ? List.of("release") : List.of();
        }
        if (command != null && command.getName().equalsIgnoreCase("veinpreset")) {
            if (!sender.hasPermission("vystormveins.admin")) {
                return List.of();
            }
            if (arguments.length == 1) {
                return DensityPreset.NAMES.stream()
                        .filter(name -> name.startsWith(arguments[0])).toList();
            }
            return arguments.length == 2
                    && "apply".startsWith(arguments[1])
                    ? List.of("apply") : List.of();
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinclaimadmin")) {
            return sender instanceof Player
                    && sender.hasPermission("vystormveins.admin")
                    && arguments.length == 1
                    && "release".startsWith(arguments[0])
                    ? List.of("release") : List.of();
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinreconcile")) {
            // Suggests online player names starting with the typed text, only to admins and only
            // for the first argument.
            return sender.hasPermission("vystormveins.admin") && arguments.length == 1
                    ? getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.startsWith(arguments[0]))
                    .toList() : List.of();
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinfeedback")) {
            return arguments.length == 1
                    ? List.of("sound", "trail", "details", "rewards").stream()
                    .filter(key -> key.startsWith(arguments[0])).toList()
                    : List.of();
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinjournal")) {
            return sender instanceof Player && arguments.length == 1
                    && "full".startsWith(arguments[0]) ? List.of("full") : List.of();
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinmap")) {
            return List.of();
        }
        if (command != null
                && command.getName().equalsIgnoreCase("veinmine")) {
            return List.of();
        }
        // The admin branch suggests only for a single argument. Other senders get an empty list,
        // matching onCommand's permission check.
        if (!sender.hasPermission("vystormveins.admin") || arguments.length != 1) {
            return List.of();
        }
        return adminActions(sender).stream()
                .filter(action -> action.startsWith(arguments[0].toLowerCase(Locale.ROOT)))
                .toList();
    }
}
