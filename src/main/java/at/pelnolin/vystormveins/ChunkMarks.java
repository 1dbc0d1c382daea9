/*
 * Stores per-chunk bit flags in the chunk's persistent data, with one long array for each ledger
 * name and 4096-coordinate shard. has reads one bit and set rewrites the whole array. The placed
 * pair applies both to the "placed" ledger for a single block.
 */
package at.pelnolin.vystormveins;

import java.util.BitSet;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Bounds-checked reads and writes of the chunk bitmaps
 * ({@code placed} and {@code core}). A stored bitmap may be shorter
 * than its full range, so every read guards the word index instead
 * of trusting the stored length.
 */
final class ChunkMarks {

    private ChunkMarks() {
    }

    /**
     * The shard is coordinate >> 12, so each key holds 4096 bits. The arithmetic shift keeps
     * negative coordinates in their own shards: -12747 gives suffix "_-4".
     */
    private static NamespacedKey key(String ledger, int coordinate) {
        return new NamespacedKey("vystormveins", ledger + "_" + (coordinate >> 12));
    }

    static boolean has(PersistentDataContainer data, String ledger, int coordinate) {
        long[] words = data.get(key(ledger, coordinate), PersistentDataType.LONG_ARRAY);
        // The low 12 bits pick the bit. The word is index >> 6, and the long shift uses only the
        // low six bits of index, so 3637 tests bit 53 of word 56.
        int index = coordinate & 0xFFF;
        return words != null && index >> 6 < words.length
                && (words[index >> 6] & (1L << index)) != 0;
    }

    static void set(PersistentDataContainer data, String ledger, int coordinate, boolean value) {
        NamespacedKey key = key(ledger, coordinate);
        long[] raw = data.get(key, PersistentDataType.LONG_ARRAY);
        // Clearing a bit when nothing is stored writes nothing, so a clear never creates an entry.
        if (!value && raw == null) return;
        BitSet bits = raw == null ? new BitSet() : BitSet.valueOf(raw);
        bits.set(coordinate & 0xFFF, value);
        // toLongArray drops trailing zero words, which is how stored arrays end up short. An
        // all-clear bitmap removes the key entirely.
        if (bits.isEmpty()) {
            data.remove(key);
        } else {
            data.set(key, PersistentDataType.LONG_ARRAY, bits.toLongArray());
        }
    }

    static boolean placed(Block block) {
        return block.getChunk() != null
                && has(block.getChunk().getPersistentDataContainer(), "placed",
                MiningJournal.coordinate(block));
    }

    static void placed(Block block, boolean value) {
        set(block.getChunk().getPersistentDataContainer(), "placed",
                MiningJournal.coordinate(block), value);
    }
}
