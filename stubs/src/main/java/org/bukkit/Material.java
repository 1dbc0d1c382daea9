/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR(Kind.AIR), CAVE_AIR(Kind.AIR), VOID_AIR(Kind.AIR),
    STONE, DEEPSLATE, NETHERRACK, DIRT, GRASS_BLOCK, BEDROCK, COBBLESTONE, GRANITE, DIORITE, ANDESITE, TUFF,
    SAND(Kind.GRAVITY), GRAVEL(Kind.GRAVITY),
    WATER(Kind.FLUID), LAVA(Kind.FLUID), BUBBLE_COLUMN(Kind.FLUID),
    COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, REDSTONE_ORE, LAPIS_ORE, DIAMOND_ORE, EMERALD_ORE,
    DEEPSLATE_COAL_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_REDSTONE_ORE,
    DEEPSLATE_LAPIS_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE,
    NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS, AMETHYST_BLOCK, OBSIDIAN,
    CHEST(Kind.TILE), FURNACE(Kind.TILE), BARRIER, HOPPER(Kind.TILE),
    AMETHYST_SHARD(Kind.ITEM), COAL(Kind.ITEM), RAW_IRON(Kind.ITEM), RAW_COPPER(Kind.ITEM), RAW_GOLD(Kind.ITEM),
    REDSTONE(Kind.ITEM), LAPIS_LAZULI(Kind.ITEM), DIAMOND(Kind.ITEM), EMERALD(Kind.ITEM), QUARTZ(Kind.ITEM),
    GOLD_NUGGET(Kind.ITEM), NETHERITE_SCRAP(Kind.ITEM),
    WOODEN_PICKAXE(59), STONE_PICKAXE(131), IRON_PICKAXE(250), DIAMOND_PICKAXE(1561), IRON_SHOVEL(250),
    COMPASS(Kind.ITEM), MAP(Kind.ITEM), FILLED_MAP(Kind.ITEM), SPYGLASS(Kind.ITEM), WRITABLE_BOOK(Kind.ITEM),
    LIME_DYE(Kind.ITEM), RED_DYE(Kind.ITEM),
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE;

    enum Kind { SOLID, AIR, FLUID, GRAVITY, TILE, ITEM, TOOL }

    private final Kind kind;
    private final short durability;

    Material() { this(Kind.SOLID); }

    Material(Kind kind) { this.kind = kind; this.durability = 0; }

    Material(int durability) { this.kind = Kind.TOOL; this.durability = (short) durability; }

    /** "minecraft:stone", "stone" and "STONE" all give STONE; null for an unknown name. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, whereas Bukkit rejects it with an IllegalArgumentException.
        if (name == null) return null;
        String plain = name.startsWith("minecraft:") ? name.substring(10) : name;
        try {
            return valueOf(plain.toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public boolean isBlock() { return kind != Kind.ITEM && kind != Kind.TOOL; }

    public boolean isItem() { return kind != Kind.AIR && kind != Kind.FLUID; }

    public boolean isAir() { return kind == Kind.AIR; }

    public boolean isSolid() { return isBlock() && kind != Kind.AIR && kind != Kind.FLUID; }

    public boolean hasGravity() { return kind == Kind.GRAVITY; }

    public boolean isLegacy() { return false; }

    public short getMaxDurability() { return durability; }

    /** Blocks with a tile entity, such as chests. */
    public boolean isTile() { return kind == Kind.TILE; }

    public boolean isPickaxe() { return name().endsWith("_PICKAXE"); }
}
