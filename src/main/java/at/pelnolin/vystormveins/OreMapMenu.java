/*
 * Runs the ore map from a request to a finished view. A scan passes the permission, busy and
 * cooldown checks, snapshots the 45 surrounding loaded chunks on the main thread, and drops chunks
 * where prospecting is denied in tick-sliced batches. It then tallies ores off-thread and returns
 * to the main thread to open the result. Each scan is tagged with a fresh token in the scanning
 * map, and every later stage checks that the token is still stored, so the hub, the personal
 * surface, forget and clearCooldowns all discard a scan in flight. The result opens in the
 * optional panel screen when it accepts it, otherwise in a chest whose clicks run one tick later
 * against the View holding that map's state. The same chest code renders the nine-slot personal
 * surface by shifting the action slots.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The ore-map menus: scan cooldowns, per-player ore filters, and the chest fallback used when
 * {@link OreMapPanel} is unavailable.
 */
final class OreMapMenu {
    /**
     * Null when OreMapPanel could not be built; every use checks for null and falls back to the
     * chest.
     */
    private final Screen screen;

    /** A panel-based presentation of the ore map and the personal surface. */
    interface Screen {
        /** Opens the personal surface; {@code false} makes the caller fall back to a chest. */
        boolean openMine(Player player);

        /** Opens or reuses {@code player}'s panel; {@code false} makes the caller fall back. */
        boolean open(Player player, View view);

        /** Releases the per-player view state. */
        void forget(UUID player);

        /** Closes every panel and clears all state. */
        void clear();
    }

    private final VeinsPlugin plugin;
    private final API core;
    /** When each player may scan again (server millis). */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /** Each player's chosen ore filter. */
    private final Map<UUID, String> filters = new HashMap<>();
    /** The pending scan request per player. */
    private final Map<UUID, Object> scanning = new HashMap<>();
    private static final int SIZE = 54; // six-row chest: 45 tiles above, the action row below
    /**
     * Fixed map-chest slots on the bottom row; slots 0 to 44 above them hold one tile each, in the
     * order count produces them. INFO, REFRESH and FILTER are drawn only on the map, never shifted
     * for the personal view.
     */
    private static final int INFO = 45, HUB = 46, REFRESH = 47, FILTER = 49, CLOSE = 53;

    /**
     * Action slots on the map chest's bottom row; the personal view shifts them into a nine-slot chest.
     */
    static final int VEIN = 50, JOURNAL = 51, CLAIM = 52;

    /**
     * All state behind one open map. {@code world} is {@code null} for the personal (My Mining) view.
     */
    static final class View {
        /**
         * Indexed by chest slot: tile i is drawn into slot i and read back by describe for a click
         * on slot i. Empty for the personal view.
         */
        final List<OreMap.Tile> tiles;

        final UUID world;
        /**
         * Chunk coordinates of the scan centre and the inclusive height band that was scanned; all
         * zero for the personal view.
         */
        final int centreX, centreZ, fromY, toY;
        /** The chosen ore filter; {@code null} shows every ore. */
        String filter;

        /** The armed claim-release prompt; a second press on the claim slot confirms it. */
        VeinsPlugin.ReleasePrompt release;
        /** What this view last drew in its claim slot. */
        MiningClaims.Claim displayed;
        /** Last rendered refresh countdown (seconds). */
        long lastSeconds;

        /**
         * ticking is set while a tickChest loop is scheduled for this view, so repeated calls
         * never start a second one-second loop.
         */
        boolean ticking, cooldownRefreshScheduled;

        /**
         * Disarms the pending claim release unless this click was the claim slot.
         *
         * @param slot the clicked slot
         */
        void disarmUnlessClaim(int slot) {
            // A click anywhere else cancels a half-finished release, so the confirming press must
            // follow the arming press with no other click between.
            if (slot != CLAIM) {
                release = null;
            }
        }

        /**
         * Decides a claim-release click: the first press arms, a second matching press confirms. Only the
         * claim this view currently shows may be confirmed.
         *
         * @param current the claim shown in the claim slot right now, or {@code null} for none
         * @param now     server millis
         * @return whether the release was confirmed and should run
         */
        boolean confirmClaim(MiningClaims.Claim current, long now) {
            // displayed is what the rail last painted. Comparing by identity means a claim that
            // changed since the last repaint can't be confirmed; the press only disarms.
            if (displayed != current || current == null) {
                release = null;
                return false;
            }
            // When the armed prompt still matches this claim at this time, the second press
            // confirms and consumes it, so a third press starts over.
            if (release != null && release.matches(current, now)) {
                release = null;
                return true;
            }
            // Otherwise this press arms a fresh prompt, replacing any that no longer matched.
            release = VeinsPlugin.ReleasePrompt.arm(current, now);
            return false;
        }

        /**
         * Returns whether this is the personal surface (My Mining).
         *
         * @return {@code true} when there is no scanned world
         */
        boolean personal() {
            return world == null;
        }

        /**
         * Maps an action slot constant onto this view's inventory; the personal view uses a nine-slot chest.
         *
         * @param action a slot constant from this class
         * @return the slot in this view's inventory to draw {@code action} into
         */
        int slot(int action) {
            // The personal chest keeps only the action slots, shifted down: CLOSE 53 lands on 8,
            // CLAIM 52 on 7, JOURNAL 51 on 6, VEIN 50 on 5 and HUB 46 on 1. showChest's click
            // handler applies the inverse shift. The map view uses the constants unchanged.
            return personal() ? action - CLOSE + 8 : action;
        }

        View(List<OreMap.Tile> tiles, UUID world, int centreX, int centreZ, int fromY, int toY) {
            this.tiles = tiles;
            this.world = world;
            this.centreX = centreX;
            this.centreZ = centreZ;
            this.fromY = fromY;
            this.toY = toY;
        }
    }

    /**
     * Registers the ore map and My Mining entries in the core menu.
     *
     * @param plugin the plugin this menu serves
     * @param core   the shared library
     */
    OreMapMenu(VeinsPlugin plugin, API core) {
        this.plugin = plugin;
        this.core = core;
        // Panels are optional; without them the chests are used.
        Screen installed = null;
        try {
            installed = new OreMapPanel(plugin, this, core.gui().panels());
        } catch (RuntimeException unavailable) {
            plugin.getLogger().fine("Ore map panels unavailable: " + unavailable);
        }
        this.screen = installed;

        // The map entry appears only when the ore map is enabled and the player holds the map
        // permission; choosing it runs open, which starts a scan.
        core.gui().registerMenu(
                plugin,
                "ore-map",
                p -> plugin.word(p, "map-menu-title"),
                Material.FILLED_MAP,
                p -> plugin.oreMap().enabled() && p.hasPermission("vystormveins.map"),
                this::open,
                MenuCategory.WORLD.group(),
                p -> plugin.word(p, "map-menu-description")
        );

        // Shown to whoever can use anything on the personal surface.
        core.gui().registerMenu(plugin, "my-mining", p -> plugin.word(p, "mine-tab"), Material.IRON_PICKAXE,
                this::canMine, this::openMine, MenuCategory.WORLD.group(), p -> plugin.word(p, "mine-description"));
    }

    /**
     * Asks the player to confirm a chunk preview, as a dialog where the server supports them and as a
     * chest otherwise. Both end in {@link VeinsPlugin#finishPreview}.
     */
    void confirmPreview(Player player, VeinsPlugin.Preview preview, int removed, int placed) {
        // The summary is built once and reused as the dialog body, or as the lore of both chest
        // buttons.
        var summary = plugin.texts().component(player,
                "preview-summary",
                preview.x(),
                preview.z(),
                removed,
                placed
        );

        // A dialog failure is logged and falls through to the chest instead of leaving the player
        // without a prompt. This includes a LinkageError from a dialog class that can't be linked
        // on this server.
        if (core.compat().server().hasDialogs()) {
            try {
                previewDialog(player, preview, summary);
                return;
            } catch (RuntimeException | LinkageError unavailable) {
                plugin.getLogger().fine("Chunk preview dialog unavailable: " + unavailable);
            }
        }
        previewChest(player, preview, summary);
    }

    /** The native dialog; the caller falls back to the chest when it fails. */
    private void previewDialog(Player player, VeinsPlugin.Preview preview, Component summary) {
        // Only the apply button finishes with true; the close callback finishes with false. The
        // predicate lets only this same player, still online and holding the admin permission, act
        // on the dialog.
        var dialog = new DialogRequest(
                plugin.texts().component(player, "preview-apply"),
                List.of(DialogBody.plainMessage(summary)),
                List.of(),
                List.of(new DialogButton(
                        plugin.texts().component(player, "apply-button"),
                        (p, response) -> plugin.finishPreview(p, preview, true)
                )),
                p -> p == player && p.isOnline() && p.hasPermission("vystormveins.admin"),
                () -> plugin.finishPreview(player, preview, false),
                plugin.word(player, "cancel-button"),
                2
        );
        core.dialogs().open(plugin, player, dialog);
    }

    /**
     * Fallback confirmation: a nine-slot chest with apply (slot 3) and cancel (slot 5). Clicks are handled a
     * tick later, and only while this chest is still open.
     */
    private void previewChest(Player player, VeinsPlugin.Preview preview, Component summary) {
        // Owned by the player's UUID with no holder; the callbacks cancel every click, so nothing
        // can be moved in or out of this chest.
        var stack = core.gui().createInventory(plugin, null, player.getUniqueId(),
                9,
                plugin.word(player, "preview-apply"),
                new GuiCallbacks() {
                    @Override
                    public void click(InventoryClickEvent event) {
                        event.setCancelled(true);

                        int slot = event.getRawSlot();
                        // Only apply in slot 3 and cancel in slot 5 act; any other raw slot,
                        // including the player's own inventory below, does nothing.
                        if (slot != 3 && slot != 5) {
                            return;
                        }
                        Inventory inv = event.getInventory();
                        // The decision runs on the next tick and only if this same chest is still
                        // the top inventory. A click that lands as the chest closes, or after
                        // another menu opened, therefore finishes nothing. Slot 3 applies and slot
                        // 5 cancels.
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            if (player.isOnline() && core.compat().inventory().top(player.getOpenInventory()) == inv) {
                                player.closeInventory();
                                plugin.finishPreview(player, preview, slot == 3);
                            }
                        });
                    }
                }
        );

        stack.setItem(3,
                item(Material.LIME_DYE, plugin.texts().component(player, "apply-button"), List.of(summary)));
        stack.setItem(5,
                item(Material.RED_DYE, plugin.texts().component(player, "cancel-button"), List.of(summary)));

        player.openInventory(stack);
    }

    /** Returns to the core menu, dropping any pending scan. */
    void hub(Player player) {
        // Dropping the token makes any scan still in flight discard its result instead of opening
        // the map over the hub.
        scanning.remove(player.getUniqueId());
        player.performCommand("vmenu");
    }

    /**
     * Whether the personal surface has anything to show this player: vein mining, claims or the journal.
     *
     * @param player the viewer
     * @return {@code true} when the personal surface has anything it shows
     */
    boolean canMine(Player player) {
        // The plugin must be enabled, and at least one of the three rail items must be both
        // switched on and permitted. For example, a player with only the journal permission passes
        // while the journal feature is on.
        return plugin.isEnabled() && ((plugin.on(Feature.VEIN_MINING)
                && player.hasPermission("vystormveins.veinmine"))
                || (plugin.claimsEnabled() && player.hasPermission("vystormveins.claim"))
                || (plugin.on(Feature.JOURNAL) && player.hasPermission("vystormveins.journal")));
    }

    /**
     * Opens the personal surface, as a panel when possible and as a chest otherwise.
     */
    void openMine(Player player) {
        if (!canMine(player)) {
            plugin.say(player, "denied");
            return;
        }
        // Leaving for the personal surface cancels a pending map scan, for the same reason as in
        // hub.
        scanning.remove(player.getUniqueId());

        // A false return and a runtime failure from the panel both end in the chest.
        if (screen != null) {
            try {
                if (screen.openMine(player)) {
                    return;
                }
            } catch (RuntimeException unavailable) {
                plugin.getLogger().fine("My mining panel unavailable: " + unavailable);
            }
        }
        mineChest(player);
    }

    /** The chest fallback for the personal surface. */
    void mineChest(Player player) {
        // A view with no world and no tiles is the personal view, since View.personal keys off the
        // null world.
        showChest(player, new View(List.of(), null, 0, 0, 0, 0));
    }

    /** Seconds until the player's next map scan is allowed; {@code 0} when ready now. */
    long remaining(Player player) {
        // Rounds the remaining milliseconds up to whole seconds. 1500 ms left gives (1500 + 999) /
        // 1000 = 2, exactly 1000 gives 1, and a past deadline gives zero or less, which max clamps
        // to 0. A player with no entry reads as 0.
        return Math.max(
                0,
                (cooldowns.getOrDefault(player.getUniqueId(), 0L)
                        - System.currentTimeMillis()
                        + 999) / 1000
        );
    }

    /** Forgets a player's map state in both surfaces. */
    void forget(UUID player) {
        // Removing the scan token also cancels a scan in flight for this player.
        filters.remove(player);
        cooldowns.remove(player);
        scanning.remove(player);
        if (screen != null) {
            screen.forget(player);
        }
    }

    /** Clears all cooldowns and pending scans, and the panels' state. */
    void clearCooldowns() {
        // Filters are kept. Only cooldowns and scan tokens go, so every in-flight scan is
        // discarded and every player may scan again at once.
        cooldowns.clear();
        scanning.clear();
        if (screen != null) {
            screen.clear();
        }
    }

    /**
     * Sends a chat hint with a button that opens the map.
     *
     * @param player the player to hint
     */
    void hint(Player player) {
        // The button carries the map permission and calls open, which runs the same checks as the
        // menu entry.
        CoreComponents.send(core, player,
                Component.text("[VystormVeins] ", NamedTextColor.DARK_GRAY)
                        .append(plugin.texts().component(player, "map-hint"))
                        .append(Component.space())
                        .append(CoreComponents.button(core,
                                plugin.word(player, "map-button"),
                                plugin.word(player, "map-button-hover"),
                                "vystormveins.map",
                                this::open
                        ))
        );
    }

    /**
     * Scans the player's surroundings and shows the ore map, as a panel when possible.
     *
     * @param player who opened the map
     */
    void open(Player player) {
        scan(player, false);
    }

    /**
     * Scans the player's surroundings and shows the ore map as a chest.
     */
    void openChest(Player player) {
        scan(player, true);
    }

    /**
     * Runs the cheap checks in a fixed order, each ending with its own message: plugin and player
     * state, map enabled, permission, a scan already pending, then the cooldown. The token is
     * stored and the cooldown started only after all of them pass, so a rejected request never
     * resets the cooldown.
     */
    private void scan(Player player, boolean chest) {
        if (!plugin.isEnabled() || !player.isOnline()) {
            return;
        }

        OreMap.Options options = plugin.oreMap();
        if (!options.enabled()) {
            plugin.say(player, "map-off");
            return;
        }

        if (!player.hasPermission("vystormveins.map")) {
            plugin.say(player, "denied");
            return;
        }

        // One scan per player at a time; the token stays until the result is shown or the scan is
        // dropped.
        if (scanning.containsKey(player.getUniqueId())) {
            plugin.say(player, "map-scanning-busy");
            return;
        }

        long now = System.currentTimeMillis();
        Long ready = cooldowns.get(player.getUniqueId());
        if (ready != null && now < ready) {
            // Uses the same rounding up as remaining: 2300 ms left reports 3 seconds.
            plugin.say(player, "map-cooldown", (ready - now + 999) / 1000);
            return;
        }

        UUID id = player.getUniqueId();
        // A fresh object used only for its identity. Later stages compare the stored token with
        // this one to tell whether their scan is still wanted.
        Object request = new Object();
        scanning.put(id, request);
        // The cooldown starts when the scan starts, not when it finishes; failedScan removes it
        // again if the scan breaks.
        cooldowns.put(id, now + options.cooldownMillis());
        plugin.say(player, "map-scanning");

        try {
            // Only failures thrown synchronously are caught here; the later stages catch their own
            // and route them to failedScan.
            startScan(player, chest, options, request);
        } catch (RuntimeException failure) {
            failedScan(player, request, failure);
        }
    }

    private void failedScan(Player player, Object request, RuntimeException failure) {
        // remove(key, value) succeeds only while this scan's token is still stored. A failure from
        // a scan that was already cancelled or superseded is therefore ignored and leaves the
        // current cooldown alone.
        if (!scanning.remove(player.getUniqueId(), request)) {
            return;
        }

        // A failed scan refunds the cooldown so the player can retry straight away.
        cooldowns.remove(player.getUniqueId());
        plugin.getLogger().warning("Ore scan failed: " + failure);

        if (player.isOnline()) {
            plugin.say(player, "failed");
        }
    }

    private void startScan(Player player, boolean chest, OreMap.Options options, Object request) {
        World world = player.getWorld();
        // Shifting block coordinates right by 4 gives chunk coordinates, and this floors correctly
        // for negatives: block -1 is in chunk -1.
        int cx = player.getLocation().getBlockX() >> 4;
        int cz = player.getLocation().getBlockZ() >> 4;
        int y = player.getLocation().getBlockY();

        // The band is depth blocks either side of the player's feet, clamped into the world; with
        // depth 16 at y 70 it is 54 to 86. toY is inclusive, hence getMaxHeight minus one.
        int fromY = Math.max(world.getMinHeight(), y - options.depth());
        int toY = Math.min(world.getMaxHeight() - 1, y + options.depth());

        // The full world height, passed on to OreMap.tally alongside the band.
        int minY = world.getMinHeight(), maxY = world.getMaxHeight();

        // Snapshot on the main thread; the async tally must never touch live chunks.
        ChunkSnapshot[] snapshots = new ChunkSnapshot[OreMap.COLUMNS * OreMap.ROWS];
        // OreMap.offset maps each of the 45 slots to a chunk offset from the centre. Unloaded
        // chunks get no snapshot and stay null, which later shows as an unloaded tile.
        for (int slot = 0; slot < snapshots.length; slot++) {
            int[] d = OreMap.offset(slot);
            if (world.isChunkLoaded(cx + d[0], cz + d[1])) {
                snapshots[slot] = world.getChunkAt(cx + d[0], cz + d[1]).getChunkSnapshot(false, false, false);
            }
        }

        // Starts the restriction pass at cursor 0 with an empty BitSet, which will mark the slots
        // whose chunk is dropped for denied prospecting.
        restrict(player, chest, options, request, world, cx, cz, fromY, toY, minY, maxY,
                snapshots, new BitSet(snapshots.length), 0);
    }

    /**
     * Drops chunks where prospecting is denied, checking their blocks on the main thread in
     * time-limited batches across ticks, then tallies the rest asynchronously.
     */
    private void restrict(Player player, boolean chest, OreMap.Options options, Object request,
            World world, int cx, int cz, int fromY, int toY, int minY, int maxY,
            ChunkSnapshot[] snapshots, BitSet restricted, int cursor) {
        // A stale token means this scan was cancelled, so stop without touching the newer state.
        if (scanning.get(player.getUniqueId()) != request) {
            return;
        }
        // Leaving, changing world, or a reload of the map options (compared by identity) abandons
        // the scan. The token is removed, but the cooldown that was started stays.
        if (!player.isOnline() || !world.equals(player.getWorld()) || plugin.oreMap() != options) {
            scanning.remove(player.getUniqueId());
            return;
        }
        // The block positions per chunk in the band: 16 by 16 columns times the band height, so a
        // band of 33 layers gives 8448. The cursor walks slot by slot through this many positions.
        int volume = (toY - fromY + 1) * 16 * 16;

        // The per-block check runs only when prospecting flags exist. Without them, or when the
        // band is empty, every snapshot goes straight to the tally.
        if (plugin.hasProspectingFlags() && volume > 0) {
            // Each tick checks at most 8192 positions and stops after roughly one millisecond. The
            // clock is read only when budget % 32 is zero, so most iterations skip the nanoTime
            // call.
            int budget = 8192;
            long deadline = System.nanoTime() + 1_000_000L;
            while (cursor / volume < snapshots.length && budget-- > 0
                    && ((budget % 32) != 0 || System.nanoTime() < deadline)) {
                // Decodes the cursor: slot = cursor / volume picks the chunk, and offset is the
                // position inside it.
                int slot = cursor / volume, offset = cursor % volume;
                if (snapshots[slot] == null) {
                    // Null snapshots from unloaded chunks are skipped whole by jumping the cursor
                    // to the next chunk's first position.
                    cursor = (slot + 1) * volume;
                    continue;
                }
                int[] d = OreMap.offset(slot);
                // In the offset, the low four bits are x, the next four are z, and the rest is the
                // layer above fromY. Offset 300 gives x 12, z 2, y fromY + 1, since 1 * 256 + 2 *
                // 16 + 12 = 300.
                Location location = new Location(world,
                        ((cx + d[0]) << 4) + (offset & 15), fromY + (offset >> 8),
                        ((cz + d[1]) << 4) + ((offset >> 4) & 15));

                // One denied position drops the whole chunk: it is marked restricted, its snapshot
                // is released, and the cursor moves to the next chunk.
                if (plugin.denied(VeinsFlags.Key.PROSPECTING, player, location, false)) {
                    restricted.set(slot);
                    snapshots[slot] = null;
                    cursor = (slot + 1) * volume;
                } else {
                    cursor++;
                }
            }

            // Positions remain, so resume from the saved cursor on the next tick. The task
            // re-enters restrict, which rechecks the token and the player first, and any failure
            // there is routed through failedScan.
            if (cursor / volume < snapshots.length) {
                // Copied into an effectively final local so the lambda can capture it.
                int next = cursor;
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try {
                        restrict(player, chest, options, request, world, cx, cz, fromY, toY,
                                minY, maxY, snapshots, restricted, next);
                    } catch (RuntimeException failure) {
                        failedScan(player, request, failure);
                    }
                });
                return;
            }
        }

        // Both sets are read here on the main thread and handed to the async task, so the tally
        // never calls back into the plugin.
        Set<String> extra = plugin.depositOres();
        Set<String> hidden = plugin.prospectingOptions().hidden();

        // The tally works only on snapshots off the main thread; its result and any failure hop
        // back to the main thread before touching state.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<OreMap.Tile> tiles;

            try {
                tiles = count(snapshots, cx, cz, fromY, toY, minY, maxY, extra, hidden, restricted);
            } catch (RuntimeException failure) {
                if (plugin.isEnabled()) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> failedScan(player, request, failure));
                }
                return;
            }

            // Nothing is scheduled once the plugin is disabled, so the result is dropped.
            if (!plugin.isEnabled()) {
                return;
            }

            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Claims the token. If it is gone, the scan was cancelled while tallying and the
                // result is thrown away.
                if (!scanning.remove(player.getUniqueId(), request)) {
                    return;
                }

                // Rechecked because the tally took time: the player may have left, changed world
                // or lost permission, or the options may have been reloaded. The token is already
                // removed, so a dropped result still frees the player to scan again after the
                // cooldown.
                if (!player.isOnline() || !player.getWorld().equals(world)
                        || !plugin.isEnabled() || plugin.oreMap() != options
                        || !player.hasPermission("vystormveins.map")) {
                    return;
                }

                View view = new View(tiles, world.getUID(), cx, cz, fromY, toY);
                // The player's remembered filter carries over to the fresh view.
                view.filter = filters.get(player.getUniqueId());
                // Only open tries the panel first; openChest and a refresh from the chest go
                // straight to the chest. A false return or a failure from the panel also falls
                // back to the chest.
                if (!chest && screen != null) {
                    try {
                        if (screen.open(player, view)) {
                            return;
                        }
                    } catch (RuntimeException unavailable) {
                        plugin.getLogger().fine("Ore map panel failed to open: " + unavailable);
                    }
                }
                showChest(player, view);
            });
        });
    }

    /**
     * Off-thread: folds the snapshots into per-chunk tallies of the configured ores.
     */
    private static List<OreMap.Tile> count(
            ChunkSnapshot[] snapshots, int cx, int cz, int fromY, int toY, int minY, int maxY,
            Set<String> extra, Set<String> hidden, BitSet restricted
    ) {
        // Exactly one tile per slot in slot order, so the list index and the chest slot agree.
        List<OreMap.Tile> tiles = new ArrayList<>();

        for (int slot = 0; slot < snapshots.length; slot++) {
            int[] d = OreMap.offset(slot);
            ChunkSnapshot snapshot = snapshots[slot];

            // Null snapshots become unloaded tiles with no ores, flagged restricted when the
            // restriction pass dropped them. Loaded ones get a tally of block keys read through
            // the snapshot.
            tiles.add(snapshot == null
                    ? new OreMap.Tile(cx + d[0], cz + d[1], false, Map.of(), restricted.get(slot))
                    : new OreMap.Tile(cx + d[0], cz + d[1], true, OreMap.tally(
                            (x, by, z) -> snapshot.getBlockType(x, by, z).getKey().toString(),
                            fromY,
                            toY,
                            minY,
                            maxY,
                            extra,
                            hidden
                    )));
        }

        return tiles;
    }

    void showChest(Player player, View view) {
        // Checked before anything is built, so a view that is no longer allowed opens nothing.
        if (!allowed(player, view)) {
            return;
        }

        // Nine slots for the personal view, 54 for the map.
        var inventory = core.gui().createInventory(plugin, null, player.getUniqueId(),
                view.personal() ? 9 : SIZE,
                plugin.word(player, view.personal() ? "mine-tab" : "map-title"),
                new GuiCallbacks() {
                    @Override
                    public void click(InventoryClickEvent event) {
                        event.setCancelled(true);
                        int slot = event.getRawSlot();
                        // Raw slots outside the top inventory, such as the player's own inventory,
                        // are ignored.
                        if (slot < 0 || slot >= event.getInventory().getSize()) {
                            return;
                        }

                        // Personal slots are shifted back to the map constants, so clicked handles
                        // both views with one set of slot numbers: slot 8 becomes CLOSE 53.
                        int action = view.personal() ? slot + CLOSE - 8 : slot;
                        var click = event.getClick();
                        Inventory inv = event.getInventory();
                        // Handled on the next tick with the click type captured now; clicked
                        // rechecks that this inventory is still open.
                        plugin.getServer().getScheduler().runTask(plugin, () -> clicked(player, inv, view, action, click));
                    }
                }
        );
        render(player, inventory, view);
        player.openInventory(inventory);
        if (!view.personal()) {
            // Only the map has a refresh countdown to tick at open; the personal view starts
            // ticking from a claim click.
            tickChest(player, inventory, view);
        }
    }

    private void clicked(Player player, Inventory inventory, View view, int slot, ClickType type) {
        // Drops clicks whose chest was closed or replaced during the one-tick delay.
        if (!player.isOnline() || core.compat().inventory().top(player.getOpenInventory()) != inventory) {
            return;
        }

        view.disarmUnlessClaim(slot); // see View.disarmUnlessClaim

        // Hub and close are handled before allowed, so a player who lost access can still leave.
        if (slot == HUB) {
            hub(player);
            return;
        }

        if (slot == CLOSE) {
            player.closeInventory();
            return;
        }

        if (!allowed(player, view)) {
            return;
        }

        if (!view.personal() && slot == REFRESH) {
            // Repaints first, so the refresh button shows the current countdown if openChest is
            // refused by the cooldown or a pending scan. On success, a new chest replaces this one
            // when the scan completes.
            render(player, inventory, view);
            openChest(player);
            return;
        }

        if (!view.personal() && slot == FILTER) {
            // A left click steps forward and a right click steps back through the ore families
            // present in this map's tiles. A null result is handled as the show-all state by
            // rememberFilter and render.
            view.filter = OreMap.cycle(OreMap.families(view.tiles), view.filter, type.isRightClick() ? -1 : 1);
            // Remembered for the next map this player opens.
            rememberFilter(player, view.filter);
            render(player, inventory, view);
            return;
        }

        // Any other slot repaints the rail; on the map it also describes the clicked tile.
        if (slot != VEIN && slot != JOURNAL && slot != CLAIM) {
            // On the map this covers the tile slots and INFO. On the personal view, the unused
            // slots 0, 2, 3 and 4 map to 45, 47, 48 and 49 and also land here, since REFRESH and
            // FILTER are handled only for the map.
            mine(player, inventory, view, MyMining.of(plugin, player));
            if (!view.personal()) {
                describe(player, view, slot);
            }
            return;
        }

        // The mining state is read again at click time, so the toggle and the claim act on current
        // values.
        MyMining mine = MyMining.of(plugin, player);
        // veinMining is null when the switch isn't offered, and then the click does nothing.
        if (slot == VEIN && mine.veinMining() != null) {
            MyMining.setVeinMining(plugin, player, !mine.veinMining());
        }
        // Two-stage: the first press arms the release, the second confirms it.
        if (slot == CLAIM && mine.claims() && mine.claim() != null) {
            var current = mine.claim().source();

            if (view.confirmClaim(current, System.currentTimeMillis())) {
                plugin.releaseClaim(player, current);
            } else if (view.release != null) {
                // The prompt was just armed, so the one-second loop starts and clears it once it
                // expires. This also covers the personal view, which otherwise never ticks.
                tickChest(player, inventory, view); // keep the prompt's expiry checked
            }
        }
        if (slot == JOURNAL && mine.journal() != null) {
            plugin.journal(player);
        }
        // Every rail click ends with a full repaint, which also disarms a prompt whose claim
        // changed.
        render(player, inventory, view);
    }

    /**
     * Whether the view may still be used: the personal view needs {@link #canMine}; the map needs the map
     * permission and the player still in the scanned world.
     */
    boolean allowed(Player player, View view) {
        if (view.personal()) {
            return player.isOnline() && canMine(player);
        }

        // The world is compared by UID because the view stores only the scanned world's UID.
        return plugin.isEnabled() && player.isOnline() && plugin.oreMap().enabled()
                && player.hasPermission("vystormveins.map")
                && player.getWorld().getUID().equals(view.world);
    }

    /**
     * Remembers {@code family} per player, or forgets the choice on {@code null}.
     *
     * @param player whose filter
     * @param family the ore-family key, or {@code null} to forget the choice
     */
    void rememberFilter(Player player, String family) {
        if (family == null) {
            filters.remove(player.getUniqueId());
        } else {
            filters.put(player.getUniqueId(), family);
        }
    }

    /**
     * True when the player currently stands inside the tile's chunk.
     *
     * @param player who opened the map
     * @param tile   the chunk's tile
     * @return whether they are standing in it
     */
    static boolean here(Player player, OreMap.Tile tile) {
        Location at = player.getLocation();

        // A null location counts as not standing in the tile.
        return at != null
                && tile.chunkX() == at.getBlockX() >> 4
                && tile.chunkZ() == at.getBlockZ() >> 4;
    }

    /**
     * Reports the clicked tile's ores in chat, with the chunk's bearing and distance from the player.
     *
     * @param player who clicked
     * @param view   the open map
     * @param slot   the inventory slot clicked
     */
    void describe(Player player, View view, int slot) {
        // Slots past the tile list, such as the bottom row, are ignored.
        if (!allowed(player, view) || slot < 0 || slot >= view.tiles.size()) {
            return;
        }

        OreMap.Tile tile = view.tiles.get(slot);
        if (!tile.loaded()) {
            // Unloaded tiles carry no ores; restricted ones say so instead of reporting an
            // unloaded chunk.
            plugin.say(player, tile.restricted() ? "map-restricted" : "map-chunk-unloaded");
            return;
        }

        // Ores are joined as name and count pairs in the tally map's iteration order.
        String ores = tile.ores().isEmpty()
                ? plugin.word(player, "map-none")
                : String.join(", ", tile.ores().entrySet().stream()
                        .map(e -> plugin.oreName(player, e.getKey()) + " " + e.getValue()).toList());

        Location at = player.getLocation();
        // The offsets are from the player's current chunk, not the scan centre, so the bearing
        // follows the player if they have moved.
        int dx = tile.chunkX() - (at.getBlockX() >> 4);
        int dz = tile.chunkZ() - (at.getBlockZ() >> 4);
        if (dx == 0 && dz == 0) {
            plugin.say(player, "map-chunk-here", ores);
            return;
        }

        String heading = Prospecting.heading(dx, dz);

        // Distance is the straight chunk distance times 16 blocks, rounded: dx 3 and dz 4 give 5
        // chunks, reported as 80.
        plugin.say(player, "map-chunk",
                tile.chunkX(),
                tile.chunkZ(),
                Math.round(Math.sqrt(dx * dx + dz * dz) * 16),
                plugin.word(player, "directions." + heading),
                ores
        );
    }

    // ---------------- tiles + rail ----------------

    private void render(Player player, Inventory inventory, View view) {
        // Hub and close go through view.slot, so they land on 1 and 8 in the personal chest.
        inventory.setItem(view.slot(HUB), item(Material.COMPASS, plugin.texts().component(player, "map-hub"), List.of()));
        inventory.setItem(view.slot(CLOSE), item(Material.BARRIER, plugin.texts().component(player, "map-close"), List.of()));
        mine(player, inventory, view, MyMining.of(plugin, player));
        if (view.personal()) {
            return; // no grid to paint
        }

        // Fills slots 0 to 44, one per tile.
        for (int slot = 0; slot < view.tiles.size(); slot++) {
            inventory.setItem(slot, tile(player, view, slot));
        }

        inventory.setItem(INFO, item(Material.COMPASS, plugin.texts().component(player, "map-info"), List.of(
                plugin.texts().component(player, "map-info-band", view.fromY, view.toY),
                plugin.texts().component(player, "map-info-north"),
                plugin.texts().component(player, "map-info-click")
        )));

        refreshButton(player, inventory, view);

        String filter = view.filter == null
                ? plugin.word(player, "map-filter-all")
                : plugin.oreName(player, view.filter);

        // The filter button shows a hopper for all ores, otherwise the filtered family's icon.
        inventory.setItem(FILTER, item(view.filter == null ? Material.HOPPER : OreMap.icon(view.filter),
                plugin.texts().component(player, "map-filter", filter),
                List.of(plugin.texts().component(player, "map-filter-hint"))));
    }

    private void refreshButton(Player player, Inventory inventory, View view) {
        long seconds = remaining(player);
        // Stored so tickChest repaints only when the shown second changes, and stops once it
        // reaches 0.
        view.lastSeconds = seconds;

        Component label = seconds > 0
                ? plugin.texts().component(player, "map-refresh-wait", seconds)
                : plugin.texts().component(player, "map-refresh");

        inventory.setItem(REFRESH, item(Material.SPYGLASS, label, List.of()));
    }

    /**
     * Ticks once a second while the chest stays open and there is something to watch: the refresh
     * countdown and an armed claim prompt, which is cleared once it expires.
     */
    private void tickChest(Player player, Inventory inventory, View view) {
        // There is nothing to watch when the countdown reads 0 and no prompt is armed. The ticking
        // flag keeps each view to one loop.
        if (view.ticking || (view.lastSeconds == 0 && view.release == null)) {
            return;
        }

        view.ticking = true;
        // 20 ticks is one second at the normal tick rate. If the chest is no longer the open
        // inventory, the loop simply ends.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && core.compat().inventory().top(player.getOpenInventory()) == inventory) {
                view.ticking = false;

                // Personal views have no refresh button, so only the claim prompt is checked for
                // them.
                if (!view.personal() && remaining(player) != view.lastSeconds) {
                    refreshButton(player, inventory, view);
                }

                // An expired prompt is cleared, and the rail repainted so the claim button drops
                // back from the armed look.
                if (view.release != null && System.currentTimeMillis() >= view.release.expires()) {
                    view.release = null;
                    mine(player, inventory, view, MyMining.of(plugin, player));
                }

                // Reschedules itself; the entry check stops the loop once nothing remains to
                // watch.
                tickChest(player, inventory, view);
            }
        }, 20L);
    }

    // ---------------- the personal surface ----------------

    /**
     * Paints the personal rail: the vein-mining switch, the journal and the claim.
     */
    private void mine(Player player, Inventory inventory, View view, MyMining mine) {
        VeinsTexts t = plugin.texts();

        // All three rail slots are cleared first, so an item whose feature was switched off, or
        // whose permission was lost, disappears on repaint.
        inventory.setItem(view.slot(VEIN), null);
        inventory.setItem(view.slot(JOURNAL), null);
        inventory.setItem(view.slot(CLAIM), null);

        if (mine.veinMining() != null) {
            List<Component> lore = new ArrayList<>();
            lore.add(t.component(player, "mine-vein-text"));
            // serverOff only swaps the click hint for a notice; clicked still toggles the player's
            // setting.
            if (mine.serverOff()) {
                lore.add(t.component(player, "veinmine-server-off"));
            } else {
                lore.add(t.component(player, "mine-click-switch"));
            }

            inventory.setItem(view.slot(VEIN), item(
                    mine.veinMining() ? Material.DIAMOND_PICKAXE : Material.WOODEN_PICKAXE,
                    t.component(player, mine.veinMining() ? "mine-vein-on" : "mine-vein-off"),
                    lore));
        }

        if (mine.journal() != null) {
            MyMining.Journal journal = mine.journal();

            List<Component> lore = new ArrayList<>();
            for (MyMining.Line line : journal.lines()) {
                // One lore line per journal entry; an entry with no next goal reads as complete.
                lore.add(t.component(player, "journal-line", line.ore(), line.count(), line.tier(),
                        journal.goals(), line.next() == null ? plugin.word(player, "journal-complete") : line.next()));
            }
            lore.add(t.component(player, "journal-goals", journal.collectionTier()));

            inventory.setItem(view.slot(JOURNAL), item(Material.WRITABLE_BOOK,
                    t.component(player, "journal-header", journal.total(), journal.discovered(), journal.families()),
                    lore));
        }

        // An armed prompt for a claim that is no longer the one shown does not survive the repaint.
        view.displayed = mine.claim() == null ? null : mine.claim().source();
        // armed stays true only while the prompt matches the claim just recorded as displayed;
        // anything else clears it here. confirmClaim later compares against this same displayed
        // value.
        boolean armed = view.release != null && view.release.matches(view.displayed, System.currentTimeMillis());
        if (!armed) {
            view.release = null;
        }

        if (mine.claims()) {
            List<Component> lore = new ArrayList<>();
            if (mine.claim() == null) {
                lore.add(t.component(player, "claim-none"));
            } else {
                lore.add(t.component(player, "mine-claim-status",
                        mine.claim().blocks(), mine.claim().ore(), mine.claim().minutes()));
                lore.add(t.component(player, armed ? "mine-release-again" : "mine-release-click"));
            }

            // The claim button turns to redstone while armed, asking for the second press.
            inventory.setItem(view.slot(CLAIM), item(armed ? Material.REDSTONE : Material.IRON_SHOVEL,
                    t.component(player, "mine-claim"), lore));
        }
    }

    private ItemStack tile(Player player, View view, int slot) {
        OreMap.Tile tile = view.tiles.get(slot);
        boolean here = here(player, tile);

        // Unloaded and restricted tiles are black panes with no lore.
        if (!tile.loaded()) {
            return item(Material.BLACK_STAINED_GLASS_PANE,
                    plugin.texts().component(player, tile.restricted() ? "map-restricted" : "map-unloaded"),
                    List.of()
            );
        }

        // A null shown is treated as nothing to display under the current filter.
        String shown = tile.shown(view.filter);
        List<Component> lore = new ArrayList<>();

        // The lore always lists every ore in the tile, whatever the filter.
        for (var ore : tile.ores().entrySet()) {
            lore.add(plugin.texts().component(player, "map-tile-line", plugin.oreName(player, ore.getKey()), ore.getValue()));
        }
        // Slot 22, the middle of the five rows of nine, gets the scan-origin label instead of the
        // plain chunk label.
        lore.add(plugin.texts().component(player, slot == OreMap.CENTRE ? "scan-origin" : "map-tile-chunk", tile.chunkX(), tile.chunkZ()));

        Component name = shown == null
                ? emptyLabel(player, tile, here, view.filter)
                : plugin.texts().component(player, here ? "map-here" : "map-tile", plugin.oreName(player, shown), tile.count(shown));

        // With nothing shown, the pane is lime where the player stands and gray elsewhere;
        // otherwise it is the family's icon.
        ItemStack stack = item(shown == null
                ? here ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE
                : OreMap.icon(shown), name, lore);

        if (shown != null) {
            // The stack size reflects the count through OreMap.amount.
            stack.setAmount(OreMap.amount(tile.count(shown)));
        }

        if (here && shown != null) {
            // Enchantment glint marks the player's own chunk when it has an ore to show; without
            // one, the lime pane marks it instead.
            core.compat().platform().editMeta(stack, meta -> meta.setEnchantmentGlintOverride(true));
        }

        return stack;
    }

    /** Empty tiles say why: a filter hiding the tile's ores reads differently from bare ground. */
    Component emptyLabel(Player player, OreMap.Tile tile, boolean here, String filter) {
        // The filter message applies only when the tile has ores the filter hides; a tile with no
        // ores at all reads as empty ground.
        if (filter != null && !tile.ores().isEmpty()) {
            return plugin.texts().component(player, "map-filter-miss", plugin.oreName(player, filter));
        }
        return plugin.texts().component(player, here ? "map-here-empty" : "map-empty");
    }

    private ItemStack item(Material material, Component name, List<Component> lore) {
        ItemStack stack = new ItemStack(material);
        core.compat().platform().editMeta(stack, meta -> {
            // Custom item names and lore render italic by default, so italics are turned off on
            // every line.
            CoreComponents.displayName(core, meta, name.decoration(TextDecoration.ITALIC, false));
            CoreComponents.lore(core, meta, lore.stream().map(line -> line.decoration(TextDecoration.ITALIC, false)).toList());
        });

        return stack;
    }
}
