/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;

public final class Chunk {
    private final World world;
    private final int x, z;
    private final Material[] blocks;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private long inhabited;

    Chunk(World world, int x, int z) {
        this.world = world; this.x = x; this.z = z;
        blocks = new Material[16 * 16 * (world.getMaxHeight() - world.getMinHeight())];
    }

    static int index(int x, int y, int z) { return (y << 8) | ((z & 15) << 4) | (x & 15); }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getZ() { return z; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public long getInhabitedTime() { return inhabited; }

    public void setInhabitedTime(long ticks) { inhabited = ticks; }

    public Block getBlock(int x, int y, int z) { return world.getBlockAt((this.x << 4) + x, y, (this.z << 4) + z); }

    /**
     * All three flags are ignored here, and only block types are copied. Bukkit uses them to
     * decide whether height maps, biomes and temperatures are captured.
     */
    public ChunkSnapshot getChunkSnapshot(boolean heightMap, boolean biomes, boolean temperature) {
        return new ChunkSnapshot(blocks.clone(), world.getMinHeight());
    }

    public Material type(int x, int y, int z) {
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) return Material.VOID_AIR;
        return blocks[index(x, y - world.getMinHeight(), z)];
    }

    public void type(int x, int y, int z, Material type) {
        if (y >= world.getMinHeight() && y < world.getMaxHeight()) {
            blocks[index(x, y - world.getMinHeight(), z)] = type;
        }
    }
}
