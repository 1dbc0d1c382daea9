/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> replaced;

    public BlockMultiPlaceEvent(List<BlockState> replaced, Block placed, Player player) {
        super(placed, player);
        this.replaced = replaced;
    }

    public List<BlockState> getReplacedBlockStates() { return replaced; }
}
