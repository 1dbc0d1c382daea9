/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/**
 * A world of layered terrain: deepslate below y 0, stone up to y 63, air above, with a few
 * vanilla ores drawn from the seed. A chunk is generated when first loaded; then every populator
 * runs and ChunkLoadEvent and ChunkPopulateEvent are fired.
 */
public final class World implements WorldInfo {
    public static final int SURFACE = 64;
    private static final Material[][] VANILLA = {
            {Material.COAL_ORE, Material.IRON_ORE, Material.COPPER_ORE},
            {Material.DEEPSLATE_IRON_ORE, Material.DEEPSLATE_DIAMOND_ORE, Material.DEEPSLATE_GOLD_ORE}};

    private final Server server;
    private final String name;
    private final UUID uid;
    private final long seed;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<BlockPopulator> populators = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();

    World(Server server, String name, long seed) {
        this.server = server; this.name = name; this.seed = seed;
        // The UID comes from the name, so a world created again under the same name gets the same
        // UID; Bukkit instead gives a new world a random UID and keeps it in the world folder.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    @Override public String getName() { return name; }

    @Override public UUID getUID() { return uid; }

    @Override public long getSeed() { return seed; }

    /**
     * The height limits are fixed for every world in this stub, while Bukkit reports the limits of
     * the world's dimension, such as 0 to 256 in the Nether.
     */
    @Override public int getMinHeight() { return -64; }

    @Override public int getMaxHeight() { return 320; }

    public List<BlockPopulator> getPopulators() { return populators; }

    public synchronized boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }

    public Chunk getChunkAt(int x, int z) {
        Chunk chunk;
        synchronized (this) {
            chunk = chunks.get(key(x, z));
            if (chunk != null) return chunk;
            chunk = new Chunk(this, x, z);
            terrain(chunk);
            chunks.put(key(x, z), chunk);
        }
        Chunk made = chunk;
        // Unlike Bukkit's LimitedRegion, which covers only a bounded area around the chunk being
        // populated, this region reaches any block of the world and loads other chunks as it goes.
        LimitedRegion region = new LimitedRegion() {
            @Override public Material getType(int bx, int by, int bz) { return getBlockAt(bx, by, bz).getType(); }
            @Override public void setType(int bx, int by, int bz, Material type) { getBlockAt(bx, by, bz).setType(type, false); }
            @Override public Biome getBiome(int bx, int by, int bz) { return World.this.getBiome(bx, by, bz); }
        };
        for (BlockPopulator populator : List.copyOf(populators)) {
            populator.populate(this, new Random(seed ^ key(x, z)), x, z, region);
        }
        server.getPluginManager().callEvent(new ChunkLoadEvent(made, true));
        server.getPluginManager().callEvent(new ChunkPopulateEvent(made));
        return made;
    }

    public Chunk getChunkAt(Location location) { return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }


    /**
     * Every position is plains in this stub, whatever biome Bukkit would report for it.
     */
    public Biome getBiome(int x, int y, int z) { return Biome.PLAINS; }

    public synchronized List<Entity> getEntities() { return List.copyOf(entities); }

    /** The online players standing in this world. */
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList();
    }

    public synchronized Collection<Entity> getNearbyEntities(BoundingBox box) {
        return entities.stream().filter(entity -> {
            Location at = entity.getLocation();
            return box.contains(at.getX(), at.getY(), at.getZ());
        }).toList();
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity = Entity.create(type, location);
        setup.accept(entity);
        synchronized (this) { entities.add(entity); }
        return entity;
    }

    public Item dropItem(Location location, ItemStack stack) {
        return spawn(location, Item.class, item -> item.setItemStack(stack));
    }

    public synchronized void remove(Entity entity) { entities.remove(entity); }

    /** A block explodes: BlockExplodeEvent, then the blocks still listed turn to air. */
    public void explode(Block source, List<Block> blocks) {
        BlockExplodeEvent event = server.getPluginManager().callEvent(new BlockExplodeEvent(source, new ArrayList<>(blocks)));
        if (!event.isCancelled()) event.blockList().forEach(block -> block.setType(Material.AIR));
    }

    /** A piston pushes the blocks one step: BlockPistonExtendEvent, then each block moves. */
    public void push(Block piston, List<Block> blocks, BlockFace direction) {
        if (server.getPluginManager().callEvent(new BlockPistonExtendEvent(piston, blocks, direction)).isCancelled()) return;
        List<Material> types = blocks.stream().map(Block::getType).toList();
        blocks.forEach(block -> block.setType(Material.AIR));
        for (int i = 0; i < blocks.size(); i++) blocks.get(i).getRelative(direction).setType(types.get(i));
    }

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    private void terrain(Chunk chunk) {
        for (int y = getMinHeight(); y < getMaxHeight(); y++) {
            Material layer = y < 0 ? Material.DEEPSLATE : y < SURFACE ? Material.STONE : Material.AIR;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) chunk.type(x, y, z, layer);
        }
        Random random = new Random(seed * 31 + key(chunk.getX(), chunk.getZ()));
        for (int i = 0; i < 12; i++) {
            int y = getMinHeight() + 1 + random.nextInt(SURFACE - getMinHeight() - 1);
            Material[] band = VANILLA[y < 0 ? 1 : 0];
            chunk.type(random.nextInt(16), y, random.nextInt(16), band[random.nextInt(band.length)]);
        }
    }

    @Override public String toString() { return "World{" + name + "}"; }
}
