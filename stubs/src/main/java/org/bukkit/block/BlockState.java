/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.block;

import org.bukkit.Material;

/** A detached copy of a block's type; changing it changes nothing in the world. */
public class BlockState {
    private final Block block;
    private Material type;

    BlockState(Block block, Material type) { this.block = block; this.type = type; }

    static BlockState of(Block block) {
        Material type = block.getType();
        return type.isTile() ? new Tile(block, type) : new BlockState(block, type);
    }

    public Block getBlock() { return block; }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = type; }

    private static final class Tile extends BlockState implements TileState {
        Tile(Block block, Material type) { super(block, type); }
    }
}
