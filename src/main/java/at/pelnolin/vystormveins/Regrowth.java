/*
 * Tracks ore veins produced by world generation, notices when their original blocks are mined,
 * replaced or pushed away, and slowly grows missing cells back while seed cells remain. Generation
 * only hands cells to generated(), which queues them. drain() later turns queued batches into
 * veins in the loaded RegrowthState, an index keyed by world and position, and a round-robin
 * rotation. drain() runs at the start of every query, event handler and timer tick, so tracking is
 * current before any cell is looked up. The timer in tick() calls grow() on veins whose interval
 * has passed, and it saves the state to regrowth.json at most once a minute. close() flushes the
 * queue and saves any change that has not yet been written.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.schedule.TaskGroupInterface;
import Vystorm.vystorm_core.storage.VersionedStore;

import at.pelnolin.vystormveins.engine.VeinRule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.util.BoundingBox;

final class Regrowth implements AutoCloseable {
	private final VeinsPlugin plugin;
	private final TaskGroup tasks;
	private final VersionedStore<RegrowthState> store;
	record Batch(String world, List<Generation.OreCell> cells) {}
	record Entry(RegrowthState.Vein vein, RegrowthState.Cell cell) {}
	/**
	 * Bounded to 128 batches, so generated() never blocks; a batch that does not fit is counted in
	 * missedCells and missedDeposits instead of being tracked.
	 */
	private final ArrayBlockingQueue<Batch> pending = new ArrayBlockingQueue<>(128);
	/**
	 * Keys are the world UUID string, a colon, then cell.key(); entry(), moved() and drain() build
	 * the same "x,y,z" form, so all of these must agree or lookups silently miss.
	 */
	private final Map<String, Entry> index = new HashMap<>();
	/**
	 * Holds only veins that are not exhausted; tick() takes from the head and re-adds to the tail,
	 * so a scan that runs out of budget resumes at the next vein on the following tick.
	 */
	private final ArrayDeque<RegrowthState.Vein> rotation = new ArrayDeque<>();
	private RegrowthState state;
	private volatile boolean enabled;
	private final AtomicLong missedCells = new AtomicLong();
	private final AtomicLong missedDeposits = new AtomicLong();
	private long nextOverflowReport;
	private final Map<RegrowthState.Vein, Map<UUID, Long>> warnedMiners = new HashMap<>();
	/**
	 * Returns true at most once per player per vein in any 30 second window. Example: a warning at
	 * t=0 stores 30000, a call at t=10000 finds the entry and returns false, and a call at t=30000
	 * first drops the expired entry and so returns true.
	 */
	private boolean warnMiner(RegrowthState.Vein vein, UUID player) {
		long now = System.currentTimeMillis();
		Map<UUID, Long> times = warnedMiners.computeIfAbsent(vein, ignored -> new HashMap<>());
		times.values().removeIf(until -> until <= now);
		return times.putIfAbsent(player, now + 30_000L) == null;
	}
	void contact(BlockDamageEvent event) {
		Block block = event.getBlock();
		// lastSeed() already requires a tracked, enabled entry, so entry below is non-null.
		if (!lastSeed(block)) return;
		Entry entry = entry(block);
		RegrowthOptions settings = options(entry.vein.deposit);
		if (!warnMiner(entry.vein, event.getPlayer().getUniqueId())) return;
		// A message naming a language key is sent through plugin.say(); otherwise a non-blank
		// custom text has {minimum}, {remaining} (cells still in state 0) and {node} filled in,
		// and a blank text sends nothing.
		if (RegrowthOptions.languageText(settings.message())) plugin.say(event.getPlayer(), "seed-warning", entry.vein.required());
		else if (!settings.message().isBlank()) event.getPlayer().sendMessage(settings.message().replace("{minimum}", String.valueOf(entry.vein.required()))
			.replace("{remaining}", String.valueOf(entry.vein.cells.stream().filter(c -> c.state == 0).count()))
			.replace("{node}", Objects.toString(entry.vein.deposit, "")));
		if (settings.sound()) event.getPlayer().playSound(event.getPlayer().getLocation(), "minecraft:block.note_block.bass", .8f, .6f);
	}
	private volatile Set<String> worlds = Set.of();
	private long lastSave;
	/**
	 * Used for cells with no deposit id; deposits with an id but no configured entry get a
	 * disabled fallback in options(String).
	 */
	private volatile RegrowthOptions defaults = new RegrowthOptions(false, 60_000L, true, "default");
	private volatile Map<String, RegrowthOptions> options = Map.of();
	private int maxCells;
	/**
	 * Caps three things: cells in one generated batch, cells waiting in the deferred list, and the
	 * cell budget one tick may scan.
	 */
	private static final int DEFERRED_CELLS = 8192;
	private final Set<String> deferredPositions = new HashSet<>();
	private boolean capacityChanged, hasExhausted, dirty, limitHit, limitReported;
	Regrowth(VeinsPlugin plugin, AtomicFilesInterface files, TaskGroupInterface taskGroups) {
		this.plugin = plugin;
		var path = plugin.getDataFolder().toPath().resolve("regrowth.json");
		this.store = new VersionedStore<>(new VersionedStore.Backend() {
			public String read() {
				// A missing file yields null, which the store resolves through RegrowthState::new.
				try {return Files.exists(path) ? Files.readString(path) : null;}
				catch (IOException e) {throw new UncheckedIOException(e);}
			}
			public void write(String text) {
				try {files.write(path, text.getBytes(StandardCharsets.UTF_8));}
				catch (IOException e) {throw new UncheckedIOException(e);}
			}
		}, RegrowthState.class, 1, Map.of(), RegrowthState::new, null);
		state = store.load();
		// Corrupt or duplicated data stops construction with an exception rather than loading
		// partial tracking.
		validate(state);
		// Rebuilding the index marks whether any exhausted vein survived on disk, so the first
		// compaction can reclaim it.
		for (var vein : state.veins) {addIndex(vein); hasExhausted |= vein.exhausted;}
		for (var vein : state.deferred) for (var cell : vein.cells) deferredPositions.add(vein.world + ":" + cell.key());
		this.tasks = taskGroups.of(plugin, "ore-regrowth");
		// The timer starts only after the index and deferred positions are rebuilt, because tick()
		// relies on both.
		tasks.timer(20L, 20L, this::tick);
	}
	static void validate(RegrowthState state) {
		if (state == null || state.veins == null) throw new IllegalStateException("Invalid regrowth state");
		Set<String> positions = new HashSet<>();
		if (state.deferred == null || state.exhaustedSections == null
			|| state.exhaustedSections.values().stream().anyMatch(words -> words == null || words.length != 64)) throw new IllegalStateException("Invalid regrowth sections");
		for (var vein : Stream.concat(state.veins.stream(), state.deferred.stream()).toList()) {
			if (vein == null || vein.world == null || vein.cells == null || vein.cells.isEmpty()) throw new IllegalStateException("Invalid vein");
			// Throws if the stored world is not a UUID string.
			UUID.fromString(vein.world);
			for (var cell : vein.cells) {
				Material material = cell == null ? null : Material.matchMaterial(cell.material);
				// Positions are checked across both active and deferred veins, so one block can
				// never belong to two records.
				if (material == null || air(material) || cell.state < 0 || cell.state > 2 || !positions.add(vein.world + ":" + cell.key()))
					throw new IllegalStateException("Invalid or duplicate vein cell");
			}
			vein.checkSeeds();
		}
	}
	void configure(Settings settings) {
		defaults = RegrowthOptions.defaults(plugin.getConfig());
		Map<String, RegrowthOptions> overrides = new HashMap<>();
		for (VeinRule rule : settings.rules()) overrides.put(rule.id(), RegrowthOptions.read(plugin.getConfig(), "deposits." + rule.id() + ".regrowth", defaults));
		options = Map.copyOf(overrides);
		// The master switch defaults to true, but regrowth runs only if the defaults or at least
		// one deposit enable it.
		this.enabled = plugin.getConfig().getBoolean("regrowth.master", true) && (defaults.enabled() || options.values().stream().anyMatch(RegrowthOptions::enabled));
		this.worlds = settings.worlds();
		// Forces the next drain() to try backfilling deferred veins under the new limit.
		this.capacityChanged = true;
		// Example: a configured 50 becomes 100, and 5,000,000 becomes 1,000,000.
		this.maxCells = Math.clamp(plugin.getConfig().getInt("regrowth.max-tracked-blocks", 100_000), 100, 1_000_000);
		// Allows the limit warning to be logged once again after a reload.
		this.limitReported = false;
	}
	int maxCells() {return maxCells;}
	boolean enabled() {return enabled;}
	int[] counts() {
		drain();
		int live = (int) state.veins.stream().filter(v -> !v.exhausted).count();
		// Total veins, veins not yet exhausted, and tracked cells.
		return new int[]{state.veins.size(), live, index.size()};
	}
	boolean lastSeed(Block block) {
		// Draining first makes blocks that are only queued visible to this check.
		drain();
		Entry entry = entry(block);
		return enabled && entry != null && options(entry.vein.deposit).enabled() && entry.vein.lastSeed(entry.cell) && !plugin.regrowthDenied(block.getLocation());
	}
	private RegrowthOptions options(String deposit) {return deposit == null || deposit.isEmpty() ? defaults : options.getOrDefault(deposit, new RegrowthOptions(false, 60_000L, false, ""));}
	void generated(UUID world, List<Generation.OreCell> cells) {
		if (!enabled) return;
		var renewable = cells.stream().filter(c -> options(c.deposit()).enabled()).toList();
		// An empty selection does nothing. A selection larger than DEFERRED_CELLS, or one arriving
		// while the queue is full, is dropped and counted.
		if (!renewable.isEmpty() && (renewable.size() > DEFERRED_CELLS || !pending.offer(new Batch(world.toString(), renewable)))) {
			missedCells.addAndGet(renewable.size());
			missedDeposits.addAndGet(renewable.stream().map(Generation.OreCell::deposit).distinct().count());
		}
	}
	private String key(String world, Block b) {return world + ":" + b.getX() + "," + b.getY() + "," + b.getZ();}
	private Entry entry(Block block) {return index.get(key(block.getWorld().getUID().toString(), block));}
	private void addIndex(RegrowthState.Vein vein) {
		for (var cell : vein.cells) index.put(vein.world + ":" + cell.key(), new Entry(vein, cell));
		if (!vein.exhausted) rotation.add(vein);
	}
	private void compactExhausted() {
		// Skips the scan unless removed() or grow() has flagged an exhausted vein since the last
		// compaction.
		if (!hasExhausted) return;
		hasExhausted = false;
		var it = state.veins.iterator();
		while (it.hasNext()) {
			var vein = it.next();
			if (!vein.exhausted) continue;
			// Exhausted veins leave the state, index, warning cooldowns and rotation together,
			// which frees capacity for new or deferred veins.
			state.compact(vein);
			for (var cell : vein.cells) index.remove(vein.world + ":" + cell.key());
			warnedMiners.remove(vein); it.remove(); dirty = true;
		}
		rotation.removeIf(v -> v.exhausted);
	}
	private void backfill() {
		if (state.deferred.isEmpty()) return;
		compactExhausted();
		var it = state.deferred.iterator();
		while (it.hasNext()) {
			var vein = it.next();
			// Disabled deposits and veins that still do not fit are left deferred. Later, smaller
			// veins can still be admitted in the same pass.
			if (index.size() + vein.cells.size() > maxCells || !options(vein.deposit).enabled()) continue;
			for (var cell : vein.cells) deferredPositions.remove(vein.world + ":" + cell.key());
			it.remove(); vein.nextGrowth = System.currentTimeMillis() + options(vein.deposit).intervalMillis();
			state.veins.add(vein); addIndex(vein); dirty = true;
		}
	}
	private void drain() {
		// Backfill runs only once per capacity change, meaning after configure() or after a vein
		// becomes exhausted.
		if (enabled && capacityChanged) {capacityChanged = false; backfill();}
		Batch batch;
		while ((batch = pending.poll()) != null) for (var vein : RegrowthState.partition(batch.world(), batch.cells())) {
			// A generated vein is skipped entirely if any of its cells is already tracked, retired
			// or deferred. This keeps the one-position-one-record rule that validate() checks.
			if (vein.cells.stream().anyMatch(c -> index.containsKey(vein.world + ":" + c.key()) || state.retired(vein.world, c) || deferredPositions.contains(vein.world + ":" + c.key()))) continue;
			if (vein.cells.size() > 4096) {
				missedCells.addAndGet(vein.cells.size()); missedDeposits.incrementAndGet();
				continue;
			}
			// Compacts only when needed. Example: with maxCells 100 and 95 cells indexed, a
			// 10-cell vein needs 105, so exhausted veins are purged first; if the total still
			// exceeds 100, the vein is deferred when the deferred list has room and counted as
			// missed otherwise.
			if (index.size() + vein.cells.size() > maxCells) compactExhausted();
			if (index.size() + vein.cells.size() > maxCells) {
				if (deferredPositions.size() + vein.cells.size() <= DEFERRED_CELLS) {
					state.deferred.add(vein); for (var cell : vein.cells) deferredPositions.add(vein.world + ":" + cell.key()); dirty = true;
				} else {missedCells.addAndGet(vein.cells.size()); missedDeposits.incrementAndGet();}
				limitHit = true;
				continue;
			}
			vein.nextGrowth = System.currentTimeMillis() + options(vein.deposit).intervalMillis();
			state.veins.add(vein); addIndex(vein); dirty = true;
		}
		// Logs the missed totals at most once a minute; getAndSet resets the counters so each
		// report covers only its own interval.
		if (missedCells.get() > 0 && System.currentTimeMillis() >= nextOverflowReport) {
			nextOverflowReport = System.currentTimeMillis() + 60_000L;
			plugin.getLogger().warning("Regrowth queue overflow: " + missedCells.getAndSet(0) + " generated ore blocks across " + missedDeposits.getAndSet(0) + " deposits missed tracking.");
		}
		if (limitHit) {
			limitHit = false;
			if (!limitReported) {
				limitReported = true;
				plugin.getLogger().warning("Regrowth tracking limit reached: " + index.size() + " of " + maxCells
					+ " original blocks are tracked (regrowth.max-tracked-blocks, at most 1000000). Up to " + DEFERRED_CELLS
					+ " original cells wait for capacity; existing records are preserved. Shown once until the next start or /vveins reload.");
			}
		}
	}
	private void removed(Block block, boolean replaced) {removed(entry(block), replaced);}
	// Cell states: 0 original ore in place, 1 mined, 2 replaced by something else.
	private void removed(Entry entry, boolean replaced) {
		// Untracked or already exhausted cells are ignored.
		if (entry == null || entry.vein.exhausted) return;
		// While regrowth is off for the vein, cell states are not updated. reconcilePause makes
		// grow() re-read the world before growing again, and judge the vein's seeds only then.
		if (!enabled || !options(entry.vein.deposit).enabled()) {entry.vein.reconcilePause = true; dirty = true; return;}
		if (replaced) entry.cell.state = 2;
		else if (entry.cell.state == 0) entry.cell.state = 1;
		entry.vein.checkSeeds();
		// Flags compaction and a backfill attempt on the next drain().
		if (entry.vein.exhausted) {hasExhausted = true; capacityChanged = true;}
		dirty = true;
	}
	void handleBlockEvents(EventOrder order) {
		order.handle(BlockBreakEvent.class, EventOrder.Stage.OBSERVE, this::broken);
		order.handle(BlockPlaceEvent.class, EventOrder.Stage.OBSERVE, this::placed);
	}
	/**
	 * The block is marked mined before the warning check, so the block just broken counts. The
	 * warning needs at least 80% of cells out of state 0; example: 8 of 10 gives 40 >= 40.
	 */
	public void broken(BlockBreakEvent event) {if (event.isCancelled()) return; drain(); removed(event.getBlock(), false); var entry = entry(event.getBlock()); if (enabled && worlds.contains(event.getBlock().getWorld().getName()) && entry != null && options(entry.vein.deposit).enabled()
		&& !plugin.regrowthDenied(event.getBlock().getLocation()) && entry.vein.cells.stream().filter(c->c.state!=0).count() * 5 >= entry.vein.cells.size() * 4L
		&& warnMiner(entry.vein, event.getPlayer().getUniqueId())) {
		entry.vein.warned = true; var settings = options(entry.vein.deposit); var player = event.getPlayer(); long remaining = entry.vein.cells.stream().filter(c->c.state==0).count();
		if (RegrowthOptions.languageText(settings.message())) plugin.say(player, "regrowth-warning", entry.vein.required(), remaining, Objects.toString(entry.vein.deposit, ""));
		else if (!settings.message().isBlank()) player.sendMessage(settings.message().replace("{minimum}", String.valueOf(entry.vein.required()))
			.replace("{remaining}", String.valueOf(entry.vein.cells.stream().filter(c -> c.state == 0).count()))
			.replace("{node}", Objects.toString(entry.vein.deposit, "")));
		if (settings.sound()) {
			player.playSound(player.getLocation(), "minecraft:block.note_block.bass", .8f, .6f);
			var origin = player.getWorld().getUID();
			// Two delayed repeats of the sound play only if regrowth, the deposit and its sound
			// are still enabled, and the player is online and in the same world.
			for (long delay : new long[] {6L, 12L}) tasks.later(delay, () -> {
				if (enabled && options(entry.vein.deposit).enabled() && options(entry.vein.deposit).sound() && player.isOnline() && player.getWorld().getUID().equals(origin)
					&& !plugin.regrowthDenied(event.getBlock().getLocation()))
					player.playSound(player.getLocation(), "minecraft:block.note_block.bass", .8f, .6f);
			});
		}
		dirty = true;
	} }
	/**
	 * Placing over a tracked position counts as replacement, including every position replaced by
	 * a multi-block place.
	 */
	public void placed(BlockPlaceEvent event) {if (event.isCancelled() || !event.canBuild()) return; drain(); removed(event.getBlockPlaced(), true); if (event instanceof BlockMultiPlaceEvent multi) for (var block : multi.getReplacedBlockStates()) removed(block.getBlock(), true);}
	void handleSharedEvents(EventOrder order) {
		order.handle(EntityExplodeEvent.class, EventOrder.Stage.OBSERVE, this::exploded);
		order.handle(BlockExplodeEvent.class, EventOrder.Stage.OBSERVE, this::exploded);
		order.handle(BlockPistonExtendEvent.class, EventOrder.Stage.OBSERVE, this::piston);
		order.handle(BlockPistonRetractEvent.class, EventOrder.Stage.OBSERVE, this::piston);
	}
	public void exploded(EntityExplodeEvent event) {if (event.isCancelled()) return; drain(); event.blockList().forEach(b -> removed(b, false));}
	public void exploded(BlockExplodeEvent event) {if (event.isCancelled()) return; drain(); event.blockList().forEach(b -> removed(b, false));}
	public void piston(BlockPistonExtendEvent event) {if (event.isCancelled()) return; moved(event.getBlocks(), event.getDirection());}
	public void piston(BlockPistonRetractEvent event) {if (event.isCancelled()) return; moved(event.getBlocks(), event.getDirection());}
	private void moved(List<Block> blocks, BlockFace direction) {
		drain();
		for (var block : blocks) {
			removed(block, true);
			// Both the origin and the destination, offset by the piston direction, are treated as
			// replaced, so a pushed ore block never counts as an original cell.
			removed(index.get(block.getWorld().getUID() + ":" + (block.getX()+direction.getModX()) + "," + (block.getY()+direction.getModY()) + "," + (block.getZ()+direction.getModZ())), true);
		}
	}
	private void tick() {
		drain(); long now = System.currentTimeMillis();
		if (enabled) {
			int budget = DEFERRED_CELLS;
			// Each vein visited costs its cell count from an 8192-cell budget. Example: veins of
			// 5000, 4000 and 100 cells use 5000, then 4000, which leaves -808; the 100-cell vein
			// is handled first on the next tick.
			for (int count = rotation.size(); count-- > 0 && budget > 0;) {
				var vein = rotation.remove(); budget -= vein.cells.size();
				if (!vein.exhausted && now >= vein.nextGrowth) grow(vein, now);
				if (!vein.exhausted) rotation.add(vein);
			}
		}
		// Saves are throttled to once per minute; close() saves without this limit.
		if (dirty && now - lastSave >= 60_000L) {store.save(state); dirty = false; lastSave = now;}
	}
	private void grow(RegrowthState.Vein vein, long now) {
		if (!enabled || vein.exhausted || !options(vein.deposit).enabled()) return;
		World world = Bukkit.getWorld(UUID.fromString(vein.world));
		if (world == null || !worlds.contains(world.getName())) return;
		// Nothing is reconciled or grown unless every cell's chunk is loaded; cell coordinates
		// shifted right by 4 give chunk coordinates.
		for (var cell : vein.cells) if (!world.isChunkLoaded(cell.x>>4, cell.z>>4)) return;
		// An original cell whose block no longer has its material, or is marked by ChunkMarks, is
		// reclassified as replaced.
		for (var cell : vein.cells) if (cell.state == 0 && (world.getBlockAt(cell.x, cell.y, cell.z).getType() != Material.matchMaterial(cell.material) || ChunkMarks.placed(world.getBlockAt(cell.x, cell.y, cell.z)))) {cell.state = 2; dirty = true;}
		// A vein paused by removed() has just been re-read from the world, so the pause ends here
		// before the seeds are judged: with fewer in-place originals than vein.required() it is
		// exhausted and flagged below.
		vein.reconcilePause = false;
		vein.checkSeeds();
		if (vein.exhausted) {hasExhausted = true; capacityChanged = true; dirty = true; return;}
		vein.nextGrowth = now + options(vein.deposit).intervalMillis(); dirty = true;
		// The cursor keeps advancing across calls, so growth walks the cells in turn instead of
		// always refilling the first gap. At most one cell grows per call.
		for (int i = 0; i < vein.cells.size(); i++) {
			int slot = Math.floorMod(vein.cursor++, vein.cells.size());
			var cell = vein.cells.get(slot);
			if (cell.state == 0) continue;
			var block = world.getBlockAt(cell.x, cell.y, cell.z);
			// A position now filled by something else is given up as replaced.
			if (!air(block.getType())) {cell.state = 2; continue;}
			if (plugin.regrowthDenied(block.getLocation())) continue;
			// Cells overlapped by any entity are skipped for this round.
			if (!world.getNearbyEntities(new BoundingBox(cell.x, cell.y, cell.z, cell.x+1, cell.y+1, cell.z+1)).isEmpty()) continue;
			// A BlockSpreadEvent is fired with a seed cell as its source, so other listeners can
			// cancel the growth. The block is placed only if the event survives, the spot is still
			// air, and the new state still holds the ore.
			var event = new BlockSpreadEvent(block, seedBlock(world, vein), block.getState());
			event.getNewState().setType(Material.matchMaterial(cell.material));
			plugin.getServer().getPluginManager().callEvent(event);
			if (!event.isCancelled() && air(block.getType()) && event.getNewState().getType() == Material.matchMaterial(cell.material)) {
				// The block is set with physics updates disabled.
				block.setType(Material.matchMaterial(cell.material), false);
				if (DeepVeins.DEPOSIT.equals(vein.deposit)) CoreOrigins.record(block);
				cell.state = 0; warnedMiners.remove(vein); vein.warned = false; return;
			}
		}
	}
	private Block seedBlock(World world, RegrowthState.Vein vein) {
		// Throws if no cell is in state 0.
		var seed = vein.cells.stream().filter(c -> c.state == 0).findFirst().orElseThrow();
		return world.getBlockAt(seed.x, seed.y, seed.z);
	}
	private static boolean air(Material material) {return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;}
	@Override public void close() {
		// Disabling first stops handlers and events from adding work. Stopping the tasks before
		// the final drain() means queued batches are recorded and saved once, with no timer racing
		// the save.
		enabled = false;tasks.close();drain();
		if (dirty) store.save(state);
	}
}
