/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.parties;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Players grouped into parties; the host puts players into a party with {@link #join}. */
public final class Parties {
    private final Map<UUID, String> members = new ConcurrentHashMap<>();

    public void join(String party, UUID player) { members.put(player, party); }

    public boolean sameParty(UUID first, UUID second) {
        String party = members.get(first);
        return party != null && party.equals(members.get(second));
    }
}
