/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.blocks;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** A question whether a plug-in may edit a chunk column for a player, from minY to maxY inclusive. */
public record EditAsk(Plugin plugin, UUID player, World world, int chunkX, int chunkZ, int minY, int maxY) {
}
