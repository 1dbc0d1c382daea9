/*
 * Describes a block world that the vein generator reads host materials and biomes from and writes
 * ores into.
 */
package at.pelnolin.vystormveins.engine;

public interface BlockVolume {
    int minY();

    /** Exclusive upper bound. */
    int maxY();

    String material(int x, int y, int z);

    String biome(int x, int y, int z);

    void place(int x, int y, int z, String material);

    /**
     * The default drops the deposit id and places only the material.
     */
    default void place(int x, int y, int z, String material, String deposit) {
        place(x, y, z, material);
    }
}
