/*
 * Publishes or withdraws the mined-blocks ranking in the Core's "veins" placeholder namespace.
 * When shown, the row function reads the current totals on every request and maps the top
 * standings to ranking rows.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/** Registers the rankings of VystormVeins: players by mined blocks. */
final class VeinsRankings {
    /** The ranking key. */
    static final String MINED = "mined";

    private VeinsRankings() {}

    /**
     * Registers the mined ranking in the "veins" namespace, or removes it
     * when rankings are switched off.
     */
    static void apply(Plugin owner, PlaceholderInterface placeholders, boolean show,
                      Supplier<MinedTotals> totals, UnaryOperator<String> word) {
        if (!show) {
            // Removal only touches a namespace that already exists; otherwise nothing happens.
            placeholders.namespace(VeinsPlaceholders.NAMESPACE).ifPresent(namespace -> namespace.removeRanking(MINED));
            return;
        }
        placeholders.register(owner, VeinsPlaceholders.NAMESPACE).ranking(MINED,
            RankingInfo.of(word.apply("rankings.mined.label"),
                           word.apply("rankings.mined.description")),
            limit -> {
                MinedTotals source = totals.get();
                // When no totals are available, the ranking is empty instead of failing.
                if (source == null) return List.of();
                // limit is handed straight to top, so the Core decides how many rows it receives.
                return source.top(limit).stream()
                    .map(standing -> new RankingSource.Row(standing.player(),
                        standing.name(), standing.mined()))
                    .toList();
            });
    }
}
