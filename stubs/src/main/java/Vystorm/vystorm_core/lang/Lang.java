/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in's texts from its lang/<code>.yml files, chosen by the viewer's locale, falling back
 * to English and then to the key.
 */
public final class Lang {
    private final JavaPlugin plugin;
    private final Map<String, YamlConfiguration> files = new HashMap<>();

    public Lang(JavaPlugin plugin) { this.plugin = plugin; }

    public synchronized void reload() { files.clear(); }

    private synchronized YamlConfiguration file(String code) {
        return files.computeIfAbsent(code, id -> {
            InputStream in = plugin.getResource("lang/" + id + ".yml");
            return in == null ? new YamlConfiguration()
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        });
    }

    private String text(CommandSender viewer, String key) {
        String english = file("en").getString(key, key);
        if (!(viewer instanceof Player player) || player.getLocale() == null) return english;
        String locale = player.getLocale().toLowerCase(Locale.ROOT).replace('-', '_');
        String text = file(locale).getString(key);
        if (text == null) text = file(locale.split("_")[0]).getString(key);
        return text == null ? english : text;
    }

    /** The text where there is no viewer. */
    public String ref(String key) { return text(null, key); }

    /** The text for the viewer without its markup. */
    public String plain(CommandSender viewer, String key) { return MiniMessage.miniMessage().stripTags(text(viewer, key)); }

    /** The text for the viewer with the named values filled in: pairs alternate name and value. */
    public Component component(CommandSender viewer, String key, Object[] pairs) {
        String text = text(viewer, key);
        for (int i = 0; i + 1 < pairs.length; i += 2) text = text.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        return MiniMessage.miniMessage().deserialize(text);
    }
}
