/*
 * Decides whether area flags forbid a plugin action at a location. Callers hold either NONE, whose
 * default methods allow everything, or Registered. Registered registers one Core AreaFlag per Key
 * at construction and answers later checks from that map. Player actions go through denied;
 * regrowth, which has no player, goes through regrowthDenied.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.EnumMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The plugin-specific area flags of VystormVeins. {@link #NONE} allows
 * everything; {@link Registered} asks the Core's area flags.
 */
interface VeinsFlags {
    enum Key {
        VEIN_MINING("vein-mining"),
        DEEP_VEINS("deep-veins"),
        VEIN_REGROWTH("vein-regrowth"),
        MINING_CLAIMS("mining-claims"),
        PROSPECTING("prospecting");

        /**
         * Serves both as the flag id in the Core registry and in the text keys area-flag.<id> and
         * area-flag.<id>-desc.
         */
        final String id;

        Key(String id) {
            this.id = id;
        }
    }

    VeinsFlags NONE = new VeinsFlags() {};

    /** Whether the flag denies the player at this location; notify tells the player. */
    default boolean denied(Key key, Player player, Location at, boolean notify) {
        return false;
    }

    /** Regrowth has no player; only the location is checked. */
    default boolean regrowthDenied(Location at) {
        return false;
    }

    final class Registered implements VeinsFlags {
        private final EnumMap<Key, AreaFlag> flags = new EnumMap<>(Key.class);

        Registered(API core, VeinsPlugin plugin) {
            AreaFlags registry = core.area().flags();
            // Every Key gets an entry here, so the later lookups in denied and regrowthDenied
            // always find their key.
            for (Key key : Key.values()) {
                String i18n = "area-flag." + key.id;
                // Regrowth is a world flag; all others apply to players.
                flags.put(key, registry.register(plugin, key.id,
                    key == Key.VEIN_REGROWTH ? AreaFlag.Kind.WORLD : AreaFlag.Kind.PLAYER,
                    plugin.texts().ref(i18n),
                    plugin.texts().ref(i18n + "-desc")));
            }
        }

        @Override
        public boolean denied(Key key, Player player, Location at, boolean notify) {
            AreaFlag flag = flags.get(key);
            // With notify, the Core's allowedOrTell may tell the player why; otherwise the check
            // is silent. Both negate the allowed answer.
            return notify ? !flag.allowedOrTell(player, at) : !flag.allowed(player, at);
        }

        @Override
        public boolean regrowthDenied(Location at) {
            return !flags.get(Key.VEIN_REGROWTH).allowed(at);
        }
    }
}
