/*
 * Tracks where generation placed deep-vein blocks, in two phases. generated buffers packed
 * in-chunk positions in memory, and populated moves them into the chunk's "core" bitmap and marks
 * the chunk known. After that, applied keeps the bitmap in step with later plans, and record and
 * forget edit single blocks. eligible and recorded answer per-block queries. Positions are packed
 * as y << 8 | x << 4 | z.
 */
package at.pelnolin.vystormveins;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Which deep-vein blocks generation placed, kept as a {@code core} bitmap per chunk.
 *
 * <p>A chunk without the {@code known} marker has not been recorded, and every
 * block in it counts as eligible.</p>
 */
final class CoreOrigins {

    /** Marks a chunk whose origins were recorded. */
    private static final NamespacedKey KNOWN = new NamespacedKey("vystormveins", "core_origins_known");

    /**
     * Identifies a chunk by world UID and chunk coordinates. Record equality lets a freshly built
     * key find an existing entry.
     */
    private record Key(UUID world, int x, int z) {}

    /** Generated positions per chunk, until the chunk is populated. */
    private final ConcurrentHashMap<Key, List<Integer>> generated = new ConcurrentHashMap<>();

    /** Only deep-vein positions are kept. */
    void generated(UUID world, int x, int z, List<Generation.OreCell> placed) {
        List<Integer> changes = positions(placed);
        // A chunk with no deep-vein cells leaves no entry. A second call for the same chunk
        // replaces the earlier list.
        if (!changes.isEmpty()) generated.put(new Key(world, x, z), changes);
    }

    private static List<Integer> positions(List<Generation.OreCell> placed) {
        return placed.stream()
                .filter(c -> DeepVeins.DEPOSIT.equals(c.deposit()))
                .map(c -> c.y() << 8 | (c.x() & 15) << 4 | c.z() & 15)
                .toList();
    }

    /** Whether generated positions still wait for this chunk. */
    boolean waiting(Chunk chunk) {
        return generated.containsKey(new Key(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ()));
    }

    /** Records the waiting positions in the chunk and marks it known. */
    void populated(Chunk chunk) {
        List<Integer> positions = generated.remove(new Key(chunk.getWorld().getUID(),
                chunk.getX(), chunk.getZ()));
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        if (positions != null) {
            for (int at : positions) ChunkMarks.set(data, "core", at, true);
        }
        // The known marker is set even when nothing was waiting. A populated chunk without
        // deep-vein cells therefore makes every block in it ineligible.
        data.set(KNOWN, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Keeps a known chunk's bitmap in step with a plan: the changed cells are
     * cleared, then the plan's deep-vein cells are set.
     */
    static void applied(Chunk chunk, Generation.Plan plan) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        // Unknown chunks are skipped, because every block in them already counts as eligible.
        if (!data.has(KNOWN, PersistentDataType.BYTE)) return;
        for (Generation.Change change : plan.changes()) {
            Generation.Position at = change.at();
            ChunkMarks.set(data, "core", at.y() << 8 | (at.x() & 15) << 4 | at.z() & 15, false);
        }
        // Setting runs after clearing, so a cell that is both changed and a deep-vein ore ends up
        // recorded.
        for (int at : positions(plan.ores())) ChunkMarks.set(data, "core", at, true);
    }

    /** Eligible unless the chunk is known and did not record the block. */
    static boolean eligible(Block block) {
        Chunk chunk = block.getChunk();
        // A block without a chunk counts as eligible.
        if (chunk == null) return true;
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        return !data.has(KNOWN, PersistentDataType.BYTE)
                || ChunkMarks.has(data, "core", MiningJournal.coordinate(block));
    }

    static boolean recorded(Block block) {
        Chunk chunk = block.getChunk();
        return chunk != null && ChunkMarks.has(chunk.getPersistentDataContainer(), "core",
                MiningJournal.coordinate(block));
    }

    static void record(Block block) {
        ChunkMarks.set(block.getChunk().getPersistentDataContainer(), "core",
                MiningJournal.coordinate(block), true);
    }

    static void forget(Block block) {
        Chunk chunk = block.getChunk();
        // recorded is false when the chunk is null, so chunk is only used once it exists.
        if (recorded(block)) ChunkMarks.set(chunk.getPersistentDataContainer(), "core",
                MiningJournal.coordinate(block), false);
    }
}
