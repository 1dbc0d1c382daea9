/*
 * Registers the veins placeholder namespace for journal, claim and regrowth values, read through a
 * Source rather than from the plugin directly. Each value checks its feature whenever it is asked
 * and yields an empty string while the feature is off. The placeholders therefore stay registered
 * while features are switched on or off.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;

import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class VeinsPlaceholders {

   static final String NAMESPACE = "veins";

   /** What the placeholders need from the plugin. */
   interface Source {

      boolean on(Feature feature);

      long[] journal(Player player);

      Optional<MiningClaims.Claim> claim(UUID player);

      /** {tracked, renewable}, or null while the regrowth tracker is off. */
      int[] regrowth();
   }

   private VeinsPlaceholders() {
   }

   /** A source backed by the plugin. */
   static Source source(VeinsPlugin plugin) {
      return new Source() {

         @Override
         public boolean on(Feature feature) {
            return plugin.on(feature);
         }

         @Override
         public long[] journal(Player player) {
            return plugin.journalCounts(player);
         }

         @Override
         public Optional<MiningClaims.Claim> claim(UUID player) {
            return plugin.claimOf(player);
         }

         @Override
         public int[] regrowth() {
            Regrowth tracker = plugin.regrowth();
            // Null both when there is no tracker and when it is disabled; the regrowth
            // placeholders turn either case into an empty string.
            return tracker != null && tracker.enabled() ? tracker.counts() : null;
         }
      };
   }

   /**
    * Registers the placeholder namespace. Every value is empty while its
    * feature is off.
    */
   static PlaceholderNamespace register(PlaceholderInterface registry, Plugin owner, Source source,
         UnaryOperator<String> describe) {
      // Every placeholder below is registered once, whether or not its feature is on at this
      // moment.
      PlaceholderNamespace ns = registry.register(owner, NAMESPACE);

      // Journal: totals and per-family discovery + tiers.
      ns.player("journal_total", describe.apply("placeholder.journal_total"), player -> {
         if (!source.on(Feature.JOURNAL)) {
            return "";
         }
         // Summed without overflow: capped at Long.MAX_VALUE.
         long total = 0;
         for (long count : source.journal(player)) {
            // Adds only while count fits below Long.MAX_VALUE - total; for example, with total at
            // Long.MAX_VALUE - 5 and count 10, the sum is capped instead of wrapping negative.
            total = count > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + count;
         }
         return total;
      });
      ns.player("journal_discovered", describe.apply("placeholder.journal_discovered"), player ->
            source.on(Feature.JOURNAL) ? MiningJournal.discovered(source.journal(player)) : "");
      // Not player-bound: the same for everyone.
      ns.add(PlaceholderValue.global("journal_families", () ->
                  source.on(Feature.JOURNAL) ? MiningJournal.FAMILIES.size() : "")
            .asyncSafe().description(describe.apply("placeholder.journal_families")));
      ns.player("journal_collection_tier", describe.apply("placeholder.journal_collection_tier"),
            player -> source.on(Feature.JOURNAL)
                  ? MiningJournal.collectionTier(MiningJournal.discovered(source.journal(player))) : "");
      // Two placeholders per family, journal_<family> and journal_<family>_tier; the family's
      // position in FAMILIES is the index into the player's journal counts.
      for (int i = 0; i < MiningJournal.FAMILIES.size(); i++) {
         // A fixed copy of i for the lambdas, which cannot capture the changing loop variable.
         int index = i;
         String family = MiningJournal.FAMILIES.get(i);
         ns.player("journal_" + family, describe.apply("placeholder.journal_family"),
               player -> source.on(Feature.JOURNAL) ? source.journal(player)[index] : "");
         ns.player("journal_" + family + "_tier", describe.apply("placeholder.journal_family_tier"),
               player -> source.on(Feature.JOURNAL) ? MiningJournal.tier(source.journal(player)[index]) : "");
      }

      // Claims: the viewer's own claim.
      ns.value("claim_family", describe.apply("placeholder.claim_family"), viewer ->
            source.on(Feature.CLAIMS)
                  ? source.claim(viewer.getUniqueId()).map(MiningClaims.Claim::family).orElse("") : "");
      // The explicit Object type lets map yield the block count while orElse gives an empty string
      // for a viewer with no claim.
      ns.value("claim_blocks_left", describe.apply("placeholder.claim_blocks_left"), viewer ->
            source.on(Feature.CLAIMS)
                  ? source.claim(viewer.getUniqueId()).<Object>map(claim -> claim.blocks().size()).orElse("") : "");

      // Regrowth: whole-world counters, cached for 20 ticks.
      ns.add(PlaceholderValue.global("veins_tracked", () -> {
         // counts holds {tracked, renewable}; a disabled feature or an inactive tracker both give
         // null and so an empty value.
         int[] counts = source.on(Feature.REGROWTH) ? source.regrowth() : null;
         return counts == null ? "" : counts[0];
      }).cacheTicks(20).description(describe.apply("placeholder.veins_tracked")));
      ns.add(PlaceholderValue.global("veins_renewable", () -> {
         int[] counts = source.on(Feature.REGROWTH) ? source.regrowth() : null;
         return counts == null ? "" : counts[1];
      }).cacheTicks(20).description(describe.apply("placeholder.veins_renewable")));
      return ns;
   }
}
