/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

/** A copy of a chunk's blocks, safe to read off the main thread. Coordinates are chunk-local. */
public final class ChunkSnapshot {
    private final Material[] blocks;
    private final int minY;

    ChunkSnapshot(Material[] blocks, int minY) { this.blocks = blocks; this.minY = minY; }

    public Material getBlockType(int x, int y, int z) { return blocks[Chunk.index(x, y - minY, z)]; }
}
