/*
 * Holds at most one timed claim per owner over a set of packed block keys. A reverse index maps
 * world and block key back to the owner, so lookups by position need no scan. claim, mined,
 * release and clear change both maps together, and prune drops claims whose end time has passed.
 * Callers pass the current time in, and load and save move the claims to and from a YAML file.
 */
package at.pelnolin.vystormveins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/** Timed claims on ore blocks, one claim per owner, indexed by world and packed block key. */
final class MiningClaims {
  record Claim(
      UUID owner, String ownerName, UUID world, String family, long until, Set<Long> blocks) {}

  /**
   * Maps each owner to its one claim; block sets are immutable, so any change replaces the whole
   * record.
   */
  private final Map<UUID, Claim> byOwner = new HashMap<>();
  /**
   * Maps world to block key to owner; each entry must point at an owner whose claim lists that
   * block.
   */
  private final Map<UUID, Map<Long, UUID>> owners = new HashMap<>();

  /** Packed world coordinate: 26 bits x, 26 bits z, 12 bits y. */
  static long key(int x, int y, int z) {
    // Example: x = 1, y = 64, z = 2 gives (1 << 38) | (2 << 12) | 64; a negative y such as -64
    // wraps to 4032.
    return ((long) (x & 0x3ffffff) << 38) | ((long) (z & 0x3ffffff) << 12) | (y & 0xfff);
  }

  record Result(String code, Claim claim) {}

  Result claim(
      UUID owner,
      String ownerName,
      UUID world,
      String family,
      Collection<Long> blocks,
      long now,
      long until) {
    if (blocks.isEmpty()) return new Result("empty", null);
    prune(now);
    var map = owners.getOrDefault(world, Map.of());
    // Expired claims were pruned above, and every block is checked before anything changes. One
    // block held by another owner rejects the whole request and leaves the state untouched.
    for (long block : blocks) {
      var holder = map.get(block);
      if (holder != null && !holder.equals(owner))
        return new Result("taken", byOwner.get(holder));
    }
    // Dropping the caller's old claim keeps one claim per owner; duplicate blocks collapse in
    // Set.copyOf.
    release(owner);
    var claim = new Claim(owner, ownerName, world, family, until, Set.copyOf(blocks));
    byOwner.put(owner, claim);
    var worldMap = owners.computeIfAbsent(world, ignored -> new HashMap<>());
    for (long block : blocks) worldMap.put(block, owner);
    return new Result("ok", claim);
  }

  Optional<Claim> at(UUID world, long block, long now) {
    var holder = owners.getOrDefault(world, Map.of()).get(block);
    var claim = holder == null ? null : byOwner.get(holder);
    // Expiry is checked here without pruning, so an expired claim stays indexed until prune runs.
    return claim == null || claim.until() <= now ? Optional.empty() : Optional.of(claim);
  }

  Optional<Claim> of(UUID owner, long now) {
    var claim = byOwner.get(owner);
    return claim == null || claim.until() <= now ? Optional.empty() : Optional.of(claim);
  }

  /** Returns the blocks left in the claim, or zero when none was claimed or the claim ran out of blocks. */
  int mined(UUID world, long block) {
    var map = owners.get(world);
    // The block leaves the index without any time check, so an expired claim shrinks too.
    var holder = map == null ? null : map.remove(block);
    var claim = holder == null ? null : byOwner.get(holder);
    if (claim == null) return 0;
    var remaining = new HashSet<>(claim.blocks());
    remaining.remove(block);
    // Mining the last block ends the claim; otherwise a smaller record replaces it, so a
    // three-block claim mined once returns 2.
    if (remaining.isEmpty()) {
      byOwner.remove(holder);
      return 0;
    }
    byOwner.put(
        holder,
        new Claim(
            holder,
            claim.ownerName(),
            claim.world(),
            claim.family(),
            claim.until(),
            Set.copyOf(remaining)));
    return remaining.size();
  }

  boolean release(UUID owner) {
    var old = byOwner.remove(owner);
    if (old == null) return false;
    var map = owners.get(old.world());
    if (map != null) {
      // The two-argument remove spares entries that another owner now holds.
      for (long block : old.blocks()) map.remove(block, owner);
      if (map.isEmpty()) owners.remove(old.world());
    }
    return true;
  }

  void prune(long now) {
    // The keys are copied because release edits byOwner during the loop.
    for (var owner : List.copyOf(byOwner.keySet()))
      if (byOwner.get(owner).until() <= now) release(owner);
  }

  void load(Path file, long now) throws Exception {
    if (!Files.exists(file)) return;
    var data = new YamlConfiguration();
    data.load(file.toFile());
    // Claims are built into a separate instance, so a bad file throws before the live state
    // changes. A result other than ok means empty blocks or an overlap with an earlier entry.
    var loaded = new MiningClaims();
    for (var id : data.getKeys(false)) {
      var sect = Objects.requireNonNull(data.getConfigurationSection(id));
      long until = sect.getLong("until");
      if (until <= now) continue;
      var result =
          loaded.claim(
              UUID.fromString(id),
              sect.getString("name", id),
              UUID.fromString(sect.getString("world")),
              Objects.requireNonNull(sect.getString("family")),
              sect.getLongList("blocks"),
              now,
              until);
      if (!result.code.equals("ok"))
        throw new IllegalArgumentException("Invalid stored claim " + id);
    }
    clear();
    byOwner.putAll(loaded.byOwner);
    owners.putAll(loaded.owners);
  }

  void save(Path file, long now) throws IOException {
    prune(now);
    var data = new YamlConfiguration();
    for (var claim : byOwner.values()) {
      var sect = data.createSection(claim.owner().toString());
      sect.set("name", claim.ownerName());
      sect.set("world", claim.world().toString());
      sect.set("family", claim.family());
      sect.set("until", claim.until());
      sect.set("blocks", List.copyOf(claim.blocks()));
    }
    // The temporary file sits beside the target for the atomic move. The finally block deletes it
    // only when saving or moving failed, because after a successful move it no longer exists
    // there.
    var temp = Files.createTempFile(file.getParent(), "claims-", ".tmp");
    try {
      data.save(temp.toFile());
      Files.move(
          temp,
          file,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(temp);
    }
  }

  int size() {
    return byOwner.size();
  }

  void clear() {
    byOwner.clear();
    owners.clear();
  }
}
