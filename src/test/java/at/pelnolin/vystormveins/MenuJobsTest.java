/*
 * Drives the plugin's menu, panel and admin hooks through a StandIn server and its api()
 * accessors. The admin side covers feature switches, setup text, tutorial pages, the update
 * resource and the module list. The rest checks the preview confirmation, the ore map and the
 * my-mining entry. Several tests run the same action twice, first as a chest inventory and then,
 * after setDialogs(true), as a dialog or panel. The ore-map tests wait through scan(), which
 * alternates single ticks with finishing async work until the map appears.
 */
package at.pelnolin.vystormveins;

import static at.pelnolin.vystormveins.PlayerJobsTest.miner;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import Vystorm.vystorm_core._uiMethods.autoGui.Gui;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Ui;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuJobsTest {
    /**
     * The enabled form of the ore-map snippet, passed to StandIn.start after the disabled form.
     */
    private static final String MAP_ON = "ore-map:\n  enabled: true";

    private static List<String> entries(StandIn server, Player player) {
        // Only the ids of the player's Core gui entries are kept, so tests check an entry's
        // presence by id, such as "tutorial" or "my-mining".
        return server.api().gui().entries(player).stream().map(Gui.MenuEntry::id).toList();
    }

    private static String plain(Component text) {
        // Removes the formatting so display names, titles and labels can be compared as plain
        // strings.
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    @Test
    void switchesSetupTutorialModuleAndUpdates(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true)) {
            Player admin = server.admin();
            List<String> features = server.console("vadmin features VystormVeins");
            // Expects one listed line per Feature constant.
            assertEquals(Feature.values().length, features.size());
            assertTrue(features.contains("claims.enabled true - Claims"), features.toString());
            // Switching claims off through the admin command must show up in the status output
            // straight away, with no restart.
            server.console("vadmin feature VystormVeins claims.enabled false");
            assertTrue(server.console("vveins status").contains("[VystormVeins] Claims: off"));
            String setup = server.api().settings().config().setup(server.plugin);
            // The setup text must name the generation-world key and both worlds the server has.
            assertTrue(setup.contains("generation-world") && setup.contains("\"world\"") && setup.contains("\"other\""), setup);
            assertEquals(List.of("Prospecting rod", "Map and journal"), server.api().tutorial(server.plugin).stream().map(page -> page.get("title")).toList());
            assertTrue(server.api().tutorial(server.plugin).getFirst().get("text").toString().startsWith("Right-click with AMETHYST_SHARD"));
            assertTrue(entries(server, admin).contains("tutorial"));
            // With the tutorial feature off, the tutorial entry drops out of the admin's menu.
            server.console("vadmin feature VystormVeins tutorial.enabled false");
            assertTrue(!entries(server, admin).contains("tutorial"));
            assertEquals(139880, server.api().admin().updates().resource(server.plugin));
            assertEquals("veins", server.api().admin().modules().getFirst().id());
            // The "veins" module command opens a 9-slot inventory, the preview confirmation.
            server.command(admin, "vadmin module veins");
            assertEquals(9, admin.getOpenInventory().getTopInventory().getSize(), "the module opens the preview confirmation");
            // Once chunk-preview is off, the module list is empty, so "veins" is listed only while
            // that feature is on.
            server.console("vadmin feature VystormVeins chunk-preview.enabled false");
            assertEquals(List.of(), server.api().admin().modules());
        }
    }

    @Test
    void previewConfirmationAsChestAndDialog(@TempDir Path folder) {
        try (StandIn server = StandIn.start(folder, true)) {
            Player admin = server.admin();
            server.command(admin, "vveins preview menu");
            // In the chest confirmation, slot 5 cancels and slot 3 confirms, and one tick passes
            // before the resulting message is checked.
            admin.click(5, ClickType.LEFT);
            server.ticks(1);
            assertEquals("[VystormVeins] Preview cancelled.", admin.messages().getLast());
            server.command(admin, "vveins preview menu");
            admin.click(3, ClickType.LEFT);
            server.ticks(1);
            assertTrue(admin.messages().getLast().startsWith("[VystormVeins] Chunk regenerated"));
            // With dialogs on, the same command shows a dialog instead. Closing it counts as a
            // cancel, and pressing button 0 confirms.
            server.server.setDialogs(true);
            server.command(admin, "vveins preview menu");
            assertNotNull(server.api().dialogs().shown(admin));
            server.api().dialogs().close(admin);
            assertEquals("[VystormVeins] Preview cancelled.", admin.messages().getLast());
            server.command(admin, "vveins preview menu");
            server.api().dialogs().press(admin, 0);
            assertTrue(admin.messages().getLast().startsWith("[VystormVeins] Chunk regenerated"));
        }
    }

    /** Runs ticks, and lets the off-thread tally finish, until the scan has shown its result. */
    private static void scan(StandIn server, BooleanSupplier shown) {
        // Stops after 1000 ticks without failing, and the test then fails at its next step.
        // awaitAsync after each tick lets the off-thread tally finish before the condition is
        // checked again.
        for (int tick = 0; tick < 1000 && !shown.getAsBoolean(); tick++) {
            server.ticks(1);
            server.server.getScheduler().awaitAsync();
        }
    }

    @Test
    void oreMapAsChest(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true, "ore-map:\n  enabled: false", MAP_ON)) {
            // miner joins the player at 8, 40, 8, which is in chunk 0, 0, holding the rod item.
            Player player = miner(server, "Mapper", Material.AMETHYST_SHARD);
            // Loading chunk 1, 0 and denying prospecting over x 16 to 32, z 0 to 16 should leave
            // exactly one "Restricted" slot among the 45 chunk slots.
            server.world.getChunkAt(1, 0);
            server.api().area().deny(server.world, new BoundingBox(16, -64, 0, 32, 320, 16), "prospecting");
            assertEquals(List.of("[VystormVeins] Scanning the ore map..."), server.command(player, "veinmap"));
            // While a scan runs, a second request under the other command name is refused.
            assertEquals(List.of("[VystormVeins] The ore map is still scanning."), server.command(player, "oremap"));
            scan(server, () -> player.getOpenInventory().getTopInventory() != null);
            Inventory map = player.getOpenInventory().getTopInventory();
            // The map has 54 slots. Slots 0 to 44 are a 9 by 5 grid of chunks, and slot 22 (row 2,
            // column 4) is the player's own chunk. Slot 0, the top-left corner, is a chunk that is
            // not loaded.
            assertEquals(54, map.getSize());
            assertTrue(plain(map.getItem(22).getItemMeta().displayName()).startsWith("You are here"), plain(map.getItem(22).getItemMeta().displayName()));
            assertTrue(map.getItem(22).getItemMeta().getEnchantmentGlintOverride(), "the player's own chunk glints");
            assertEquals(Material.BLACK_STAINED_GLASS_PANE, map.getItem(0).getType(), "an unloaded chunk");
            assertEquals(1, IntStream.range(0, 45).filter(slot -> plain(map.getItem(slot).getItemMeta().displayName()).equals("Restricted")).count());
            player.click(22, ClickType.LEFT);
            server.ticks(1);
            assertTrue(player.messages().getLast().startsWith("[VystormVeins] Your chunk: "), player.messages().getLast());
            // After a scan finishes, a new map request is refused with the remaining cooldown in
            // whole seconds.
            assertTrue(server.command(player, "veinmap").getFirst().matches("\\[VystormVeins] The ore map needs \\d+ more seconds\\."));
            player.click(49, ClickType.LEFT);
            server.ticks(1);
            // The inventory is the same map object read before the clicks, so the filter button
            // must update in place.
            String first = plain(map.getItem(49).getItemMeta().displayName());
            assertTrue(first.startsWith("Filter: ") && !first.equals("Filter: all ores"), first);
            // A right click after one left click shows all ores again.
            player.click(49, ClickType.RIGHT);
            server.ticks(1);
            assertEquals("Filter: all ores", plain(map.getItem(49).getItemMeta().displayName()));
            // Slot 46 leaves the map for the Core hub menu, titled "Vystorm".
            player.click(46, ClickType.LEFT);
            server.ticks(1);
            assertEquals("Vystorm", plain(player.getOpenInventory().getTopInventory().title()), "the hub opens the Core menu");
        }
        // Runs in its own subfolder of the temp directory, apart from the first server's files,
        // and with the core flag off the map command only explains that Core is needed.
        try (StandIn server = StandIn.start(folder.resolve("bare"), false, "ore-map:\n  enabled: false", MAP_ON)) {
            assertEquals(List.of("[VystormVeins] The ore map needs Vystorm Core."), server.command(server.join("Mapper", 8, 40, 8), "veinmap"));
        }
    }

    @Test
    void oreMapAsPanel(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true, "ore-map:\n  enabled: false", MAP_ON)) {
            // Dialogs are switched on before the map command, so the scan result arrives as a
            // panel rather than a chest.
            server.server.setDialogs(true);
            Player player = miner(server, "Mapper", Material.AMETHYST_SHARD);
            server.command(player, "veinmap");
            Panels panels = server.api().gui().panels().of(server.plugin);
            scan(server, () -> panels.shown(player) != null);
            Ui.ListView chunks = (Ui.ListView) panels.shown(player).find("chunks");
            // The chunk list mirrors the chest grid: 45 items, with "22" selected for the player's
            // own chunk.
            assertEquals(45, chunks.items().size());
            assertEquals("22", chunks.selected());
            // Takes the first filter option other than "all", so the test doesn't depend on which
            // ore families exist.
            String family = ((Ui.Select) panels.shown(player).find("filter")).options().keySet().stream().filter(id -> !id.equals("all")).findFirst().orElseThrow();
            assertTrue(panels.change(player, "filter", family).success());
            assertEquals(family, ((Ui.Select) panels.shown(player).find("filter")).value());
            assertTrue(panels.click(player, "direction").success());
            assertTrue(player.messages().getLast().startsWith("[VystormVeins] Your chunk: "));
            // An option id that isn't offered is refused with a message mentioning "expired".
            assertTrue(panels.change(player, "filter", "unknown_ore").message().contains("expired"));
            // While the cooldown runs, the refresh button's label counts down the seconds.
            assertTrue(plain(((Ui.Button) panels.shown(player).find("refresh")).label()).matches("Refresh in \\d+ s"));
            // Choosing the "hub" view closes the panel and opens the Core menu instead.
            panels.change(player, "views", "hub");
            assertNull(panels.shown(player));
            assertEquals("Vystorm", plain(player.getOpenInventory().getTopInventory().title()), "the hub tab opens the Core menu");
        }
    }

    @Test
    void myMiningAndTheMapHint(@TempDir Path folder) throws Exception {
        // The cooldown snippet goes from 8 to 0 seconds, so the rod can be used repeatedly in this
        // test.
        try (StandIn server = StandIn.start(folder, true, "ore-map:\n  enabled: false", MAP_ON, "cooldown-seconds: 8", "cooldown-seconds: 0")) {
            Player player = miner(server, "Miner", Material.AMETHYST_SHARD);
            player.setSneaking(true);
            // A sneaking right-click with no block targeted is a rod scan, and here it also sends
            // the map tip with its clickable button, which starts a map scan.
            player.rightClick(null);
            assertEquals("[VystormVeins] Tip: the ore map shows the ores around you. [Open map]", player.messages().getLast());
            player.clickButton();
            assertEquals("[VystormVeins] Scanning the ore map...", player.messages().getLast());
            player.rightClick(null);
            // Another rod use doesn't repeat the tip.
            assertEquals(1, player.messages().stream().filter(line -> line.contains("Tip:")).count(), "the hint is sent once");
            player.setSneaking(false);
            // A non-sneaking right-click on a coal block with at least one coal neighbour claims
            // that vein for the player.
            player.rightClick(PlayerJobsTest.find(server.world, Material.COAL_ORE, 1, 0, 63));
            Gui.MenuEntry mine = server.api().gui().entries(player).stream().filter(entry -> entry.id().equals("my-mining")).findFirst().orElseThrow();
            mine.action().accept(player);
            // my-mining opens as a 9-slot chest, where slot 7 releases the claim only on its
            // second press.
            assertEquals(9, player.getOpenInventory().getTopInventory().getSize());
            player.click(7, ClickType.LEFT);
            server.ticks(1);
            player.click(7, ClickType.LEFT);
            server.ticks(1);
            assertEquals("[VystormVeins] Claim released.", player.messages().getLast(), "the claim slot releases on the second press");
            server.server.setDialogs(true);
            mine.action().accept(player);
            Panels panels = server.api().gui().panels().of(server.plugin);
            // The test leaves the vein-mining config untouched, so the toggle is shown but
            // disabled.
            assertTrue(((Ui.Toggle) panels.shown(player).find("vein-mining")).disabled(), "vein mining is off on the server");
            assertNotNull(panels.shown(player).find("journal"));
            // The earlier claim was released, so the vein is claimed again before the panel is
            // reopened.
            player.rightClick(PlayerJobsTest.find(server.world, Material.COAL_ORE, 1, 0, 63));
            mine.action().accept(player);
            // The first click only asks for confirmation, and the veinclaim check right after
            // shows the claim still held.
            panels.click(player, "release-claim");
            assertTrue(player.messages().getLast().matches("Release \\d+ blocks of Coal\\?"), player.messages().getLast());
            assertTrue(server.command(player, "veinclaim").getFirst().startsWith("[VystormVeins] Your claim:"), "the first click releases nothing");
            panels.click(player, "release-claim");
            assertEquals("[VystormVeins] Claim released.", player.messages().getLast(), "the second click runs the button");
        }
    }
}
