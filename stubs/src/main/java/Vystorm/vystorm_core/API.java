/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.Data;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventRegulator;
import Vystorm.vystorm_core._coreMethods.eventRegulator.Stages;
import Vystorm.vystorm_core._uiMethods.admin.Admin;
import Vystorm.vystorm_core._uiMethods.autoGui.Gui;
import Vystorm.vystorm_core._uiMethods.chat.Messages;
import Vystorm.vystorm_core._uiMethods.commands.CommandInterface;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.Settings;
import Vystorm.vystorm_core.compat.Compat;
import Vystorm.vystorm_core.compat.dialog.Dialogs;
import Vystorm.vystorm_core.lang.Langs;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.parties.Parties;
import Vystorm.vystorm_core.region.Areas;
import Vystorm.vystorm_core.schedule.TaskGroupInterface;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** The Core's services, as a plug-in reaches them. */
public final class API {
    private final EventRegulator priority;
    private final Areas area = new Areas();
    private final Admin admin = new Admin();
    private final Settings settings = new Settings();
    private final Gui gui;
    private final Langs lang = new Langs();
    private final Parties parties = new Parties();
    private final CommandInterface command = new CommandInterface();
    private final Data data = new Data();
    private final TaskGroupInterface tasks = new TaskGroupInterface();
    private final PlaceholderInterface placeholders = new PlaceholderInterface();
    private final Messages message = new Messages();
    private final Compat compat;
    private final Dialogs dialogs = new Dialogs();
    private final Map<String, List<Map<?, ?>>> tutorials = new HashMap<>();

    API(JavaPlugin core) {
        priority = new EventRegulator(new Stages(core));
        gui = new Gui(core, new PanelsInterface(core.getServer()));
        compat = new Compat(core.getServer());
    }

    public EventRegulator priority() { return priority; }

    public Areas area() { return area; }

    public Admin admin() { return admin; }

    public Settings settings() { return settings; }

    public Gui gui() { return gui; }

    public Langs lang() { return lang; }

    public Parties parties() { return parties; }

    public CommandInterface command() { return command; }

    public Data data() { return data; }

    public TaskGroupInterface tasks() { return tasks; }

    public PlaceholderInterface placeholders() { return placeholders; }

    public Messages message() { return message; }

    public Compat compat() { return compat; }

    public Dialogs dialogs() { return dialogs; }

    /** Reads the plug-in's tutorial.yml pages and offers them as its "tutorial" menu entry. */
    public void registerTutorial(JavaPlugin plugin) {
        List<Map<?, ?>> pages;
        try (InputStream in = plugin.getResource("tutorial.yml")) {
            if (in == null) throw new IllegalStateException(plugin.getName() + " has no tutorial.yml");
            pages = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)).getMapList("pages");
        } catch (IOException unreadable) {
            throw new IllegalStateException(unreadable);
        }
        synchronized (tutorials) { tutorials.put(plugin.getName(), pages); }
        gui.registerMenu(plugin, "tutorial", player -> "Tutorial", Material.WRITABLE_BOOK, player -> true,
                player -> pages.forEach(page -> player.sendMessage(page.get("title") + ": " + page.get("text"))),
                MenuCategory.PLAYER.group(), player -> pages.size() + " pages");
    }

    /** The tutorial pages last read for the plug-in. */
    public List<Map<?, ?>> tutorial(JavaPlugin plugin) {
        synchronized (tutorials) { return tutorials.getOrDefault(plugin.getName(), List.of()); }
    }
}
