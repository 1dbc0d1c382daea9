package at.pelnolin.vystormveins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CorePlugin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** The stand-in server with the plug-in from the test class path, as the start example runs it. */
final class StandIn implements AutoCloseable {
    final Server server;
    final World world;
    final CorePlugin core;
    final VeinsPlugin plugin;

    private StandIn(Path folder, boolean withCore) {
        server = new Server(folder.toFile());
        world = server.createWorld("world", 20261218L);
        server.createWorld("other", 20261218L);
        core = withCore ? new CorePlugin() : null;
        if (withCore) server.enable(core, "vystorm_core");
        plugin = (VeinsPlugin) server.loadPlugin(StandIn.class.getClassLoader());
    }

    static StandIn start(Path folder, boolean withCore) { return new StandIn(folder, withCore); }

    /** Starts with the bundled config.yml edited: each pair is a line to find and its replacement. */
    static StandIn start(Path folder, boolean withCore, String... edits) throws IOException {
        String config = new String(StandIn.class.getClassLoader().getResourceAsStream("config.yml").readAllBytes());
        for (int i = 0; i < edits.length; i += 2) config = config.replace(edits[i], edits[i + 1]);
        Path file = folder.resolve("plugins/VystormVeins/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        return new StandIn(folder, withCore);
    }

    API api() { return core.api(); }

    Path dataFolder() { return plugin.getDataFolder().toPath(); }

    /** Runs a console command and returns what the console was told. */
    List<String> console(String line) {
        int before = server.getConsoleSender().messages().size();
        server.dispatchCommand(server.getConsoleSender(), line);
        List<String> all = server.getConsoleSender().messages();
        return List.copyOf(all.subList(before, all.size()));
    }

    /** Runs a command as the player and returns what the player was told. */
    List<String> command(Player player, String line) {
        int before = player.messages().size();
        player.performCommand(line);
        return List.copyOf(player.messages().subList(before, player.messages().size()));
    }

    Player join(String name, double x, double y, double z) {
        Player player = server.join(name, new Location(world, x, y, z));
        world.getChunkAt(player.getLocation());
        return player;
    }

    /** An operator, who holds every permission that defaults to op. */
    Player admin() {
        Player admin = join("Admin", 8, 64, 8);
        admin.setOp(true);
        return admin;
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.getScheduler().tick();
    }

    /** Blocks of the material in a chunk. */
    static int count(World world, int chunkX, int chunkZ, Material material) {
        int found = 0;
        for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    if (world.getChunkAt(chunkX, chunkZ).getBlock(x, y, z).getType() == material) found++;
        return found;
    }

    @Override public void close() { server.shutdown(); }
}
