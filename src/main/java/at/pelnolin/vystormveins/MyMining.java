/*
 * Gathers one player's vein-mining switch, journal progress and current claim into a single
 * immutable snapshot, which of builds from the plugin's state at call time. setVeinMining is the
 * matching write path for the switch.
 */
package at.pelnolin.vystormveins;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** A player's vein-mining setting, journal progress and claim in one read model. */
record MyMining(Boolean veinMining, boolean serverOff, Journal journal, boolean claims, Claim claim) {
  /**
   * next is null once every goal is reached.
   */
  record Line(String ore, long count, int tier, Long next) {}

  record Journal(
      long total, int discovered, int families, int collectionTier, int goals, List<Line> lines) {}

  record Claim(int blocks, String ore, long minutes, MiningClaims.Claim source) {}

  /**
   * Sections the player may not see are null or false, so empty means there is nothing to show at
   * all.
   */
  boolean empty() {
    return veinMining == null && journal == null && !claims;
  }

  static MyMining of(VeinsPlugin plugin, Player player) {
    // Null here, rather than false, marks a player without the vein-mine permission.
    Boolean vein = player.hasPermission("vystormveins.veinmine")
        ? VeinMining.playerEnabled(player)
        : null;
    // The server counts as off both when no vein-mining module exists and when it is disabled.
    boolean serverOff = plugin.veinMining() == null || !plugin.veinMining().enabled();
    Journal journal = null;
    if (VeinsPlugin.enabled(plugin, Feature.JOURNAL) && player.hasPermission("vystormveins.journal")) {
      var counts = plugin.journalCounts(player);
      var lines = new ArrayList<Line>();
      for (int index = 0; index < counts.length; index++) {
        int tier = MiningJournal.tier(counts[index]);
        lines.add(
            new Line(
                plugin.oreName(player, MiningJournal.FAMILIES.get(index)),
                counts[index],
                tier,
                tier == MiningJournal.GOALS.length ? null : MiningJournal.GOALS[tier]));
      }
      int discovered = MiningJournal.discovered(counts);
      journal = new Journal(MiningJournal.total(counts), discovered,
          MiningJournal.FAMILIES.size(), MiningJournal.collectionTier(discovered),
          MiningJournal.GOALS.length, List.copyOf(lines));
    }
    boolean claims = plugin.claimsEnabled() && player.hasPermission("vystormveins.claim");
    Claim claim = null;
    if (claims) {
      long now = System.currentTimeMillis();
      // Minutes round up and never drop below one: 61,000 ms left gives (61000 + 59999) / 60000 =
      // 2.
      claim = plugin.claimOf(player.getUniqueId())
          .map(c -> new Claim(c.blocks().size(),
              plugin.oreName(player, c.family()),
              Math.max(1, (c.until() - now + 59999) / 60000), c))
          .orElse(null);
    }
    return new MyMining(vein, serverOff, journal, claims, claim);
  }

  static void setVeinMining(VeinsPlugin plugin, Player player, boolean on) {
    if (!player.hasPermission("vystormveins.veinmine")) {
      plugin.say(player, "denied");
    } else if (plugin.veinMining() == null || !plugin.veinMining().enabled()) {
      plugin.say(player, "feature-off");
    } else if (VeinMining.playerEnabled(player) != on) {
      plugin.toggleVeinMining(player);
    }
  }
}
