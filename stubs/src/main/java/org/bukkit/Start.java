/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import Vystorm.vystorm_core.CorePlugin;

/**
 * Starts the stand-in server: world "world", Vystorm Core (unless --no-core), then the plug-in
 * from its jar; ticks 20 times a second and runs each line of standard input as a console
 * command until "stop" or the end of input.
 * Usage: Start [--no-core] plugin.jar [server-folder]
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        boolean core = !(args.length > 0 && args[0].equals("--no-core"));
        int first = core ? 0 : 1;
        File jar = new File(args[first]);
        Server server = new Server(new File(args.length > first + 1 ? args[first + 1] : "server"));
        server.getConsoleSender().echo(System.out::println);
        World world = server.createWorld("world", 20261218L);
        if (core) server.enable(new CorePlugin(), "vystorm_core");
        server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Start.class.getClassLoader()));
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) world.getChunkAt(x, z);
        System.out.println("Started" + (core ? " with" : " without") + " Vystorm Core; type commands, or stop.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        });
        input.setDaemon(true);
        input.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && line.strip().equals("stop")) break;
            if (line != null && !line.isBlank()) server.dispatchCommand(server.getConsoleSender(), line.strip().replaceFirst("^/", ""));
            server.getScheduler().tick();
        }
        server.shutdown();
        System.out.println("Stopped.");
        System.exit(0);
    }
}
