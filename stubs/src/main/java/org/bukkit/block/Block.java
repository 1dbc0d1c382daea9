/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.block;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** A position in a world; reading or writing it loads its chunk. */
public final class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world; this.x = x; this.y = y; this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    public Material getType() { return getChunk().type(x, y, z); }

    public void setType(Material type) { setType(type, true); }

    public void setType(Material type, boolean applyPhysics) { getChunk().type(x, y, z, type); }

    public BlockData getBlockData() { return new BlockData(getType()); }

    public BlockState getState() { return BlockState.of(this); }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }

    /** A pickaxe is the right tool for ores and stone. */
    public boolean isPreferredTool(ItemStack tool) {
        return tool != null && tool.getType().isPickaxe() && getType().isSolid() && !getType().isTile();
    }

    /** What the block drops for this tool: the block itself, or its item for ores. */
    public List<ItemStack> getDrops(ItemStack tool) {
        Material type = getType();
        if (type.isAir() || !type.isItem() || !isPreferredTool(tool)) return List.of();
        return List.of(new ItemStack(Drops.of(type)));
    }

    /** Experience a survival break of this block gives: ores that drop a gem or dust give some, raw metals none. */
    public int experience() {
        Material drop = Drops.of(getType());
        return drop == getType() || drop.name().startsWith("RAW_") ? 0 : 2;
    }

    @Override public boolean equals(Object other) {
        return other instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }

    @Override public String toString() { return "Block{" + world.getName() + " " + x + "," + y + "," + z + "}"; }

    /** Ores drop their raw item, other blocks themselves. */
    private static final class Drops {
        static Material of(Material type) {
            String name = type.name().replace("DEEPSLATE_", "");
            return switch (name) {
                case "COAL_ORE" -> Material.COAL;
                case "IRON_ORE" -> Material.RAW_IRON;
                case "COPPER_ORE" -> Material.RAW_COPPER;
                case "GOLD_ORE" -> Material.RAW_GOLD;
                case "REDSTONE_ORE" -> Material.REDSTONE;
                case "LAPIS_ORE" -> Material.LAPIS_LAZULI;
                case "DIAMOND_ORE" -> Material.DIAMOND;
                case "EMERALD_ORE" -> Material.EMERALD;
                case "NETHER_QUARTZ_ORE" -> Material.QUARTZ;
                case "NETHER_GOLD_ORE" -> Material.GOLD_NUGGET;
                default -> type;
            };
        }
    }
}
