/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

/** The top rows of a ranking, at most limit of them. */
@FunctionalInterface
public interface RankingSource {
    record Row(UUID player, String name, long value) {}

    List<Row> top(int limit);
}
