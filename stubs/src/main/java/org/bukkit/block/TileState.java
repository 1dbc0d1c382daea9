/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.block;

/** A block state of a block with a tile entity, such as a chest. */
public interface TileState {
}
