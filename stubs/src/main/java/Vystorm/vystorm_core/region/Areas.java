/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.region;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import Vystorm.vystorm_core.blocks.EditAsk;
import Vystorm.vystorm_core.blocks.EditVerdict;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

/**
 * Areas are boxes in a world that deny some flags, or protect their blocks from edits. The host
 * sets them up with {@link #deny} and {@link #protect}.
 */
public final class Areas {
    private record Area(World world, BoundingBox box, Set<String> denied, boolean protectsBlocks) {
        boolean contains(World in, double x, double y, double z) { return world == in && box.contains(x, y, z); }
    }

    private final List<Area> areas = new CopyOnWriteArrayList<>();
    private final AreaFlags flags = new AreaFlags(this);

    public AreaFlags flags() { return flags; }

    public void deny(World world, BoundingBox box, String... flagIds) { areas.add(new Area(world, box, Set.of(flagIds), false)); }

    public void protect(World world, BoundingBox box) { areas.add(new Area(world, box, Set.of(), true)); }

    boolean denies(String flag, Location at) {
        return areas.stream().anyMatch(area -> area.denied.contains(flag)
                && area.contains(at.getWorld(), at.getX(), at.getY(), at.getZ()));
    }

    /** Allow when no protected box touches the chunk column, Deny when one covers all of it, else per position. */
    public EditVerdict mayEdit(EditAsk ask) {
        List<Area> touching = areas.stream().filter(area -> area.protectsBlocks && area.world == ask.world()
                && area.box.maxX() > ask.chunkX() * 16 && area.box.minX() < ask.chunkX() * 16 + 16
                && area.box.maxZ() > ask.chunkZ() * 16 && area.box.minZ() < ask.chunkZ() * 16 + 16
                && area.box.maxY() > ask.minY() && area.box.minY() <= ask.maxY()).toList();
        if (touching.isEmpty()) return new EditVerdict.Allow();
        for (Area area : touching) {
            if (area.box.minX() <= ask.chunkX() * 16 && area.box.maxX() >= ask.chunkX() * 16 + 16
                    && area.box.minZ() <= ask.chunkZ() * 16 && area.box.maxZ() >= ask.chunkZ() * 16 + 16
                    && area.box.minY() <= ask.minY() && area.box.maxY() > ask.maxY()) {
                return new EditVerdict.Deny();
            }
        }
        return new EditVerdict.Partial((x, y, z) -> touching.stream().noneMatch(area -> area.box.contains(x + .5, y + .5, z + .5)));
    }
}
