/*
 * Resolves player-facing message text in three tiers. A value edited in the plugin config wins.
 * Otherwise the core Lang is used when registration succeeded, and bundled YAML resources chosen
 * by the viewer's locale are the final fallback. The constructor loads the baseline resources and
 * attempts registration once. The non-null state of lang then decides the route for every later
 * lookup, plain or component, and for sending.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core.lang.Lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Resource-file text service that uses the core Lang when one could be registered. */
final class VeinsTexts {
    private final JavaPlugin plugin;
    /**
     * Baseline defaults that custom compares config values against, to tell edited text from
     * untouched text.
     */
    private final YamlConfiguration legacy;
    private final YamlConfiguration bundledEnglish;
    private final CoreLink core;
    /**
     * Stays null when core is null or registration threw, which sends every lookup to the bundled
     * resources.
     */
    private Object lang;
    /**
     * Per-locale cache filled lazily by bundled; a missing resource is cached as an empty config,
     * so its lookups fall through to English.
     */
    private final Map<String, YamlConfiguration> bundles = new HashMap<>();

    /**
     * Locale "pt-PT" becomes "pt_pt", its prefix "pt" maps to "pt_br". "en_US" and non-player
     * senders use English; a missing key falls back to English, then to the key itself.
     */
    private String bundled(CommandSender viewer, String key) {
        if (viewer instanceof Player player) {
            String locale = Objects.toString(player.getLocale(), "").toLowerCase(Locale.ROOT).replace('-', '_');
            String code = switch (locale.split("_", 2)[0]) {
                case "de", "fr", "it", "ru" -> locale.split("_", 2)[0];
                case "zh" -> "zh_cn";
                case "pt" -> "pt_br";
                default -> "en";
            };
            if (!code.equals("en")) {
                YamlConfiguration bundle = bundles.computeIfAbsent(code, id -> resource(plugin, "lang/" + id + ".yml"));
                return bundle.getString(key, bundledEnglish.getString(key, key));
            }
        }
        return bundledEnglish.getString(key, key);
    }

    VeinsTexts(JavaPlugin plugin, CoreLink core) {
        this.plugin = plugin; legacy = resource(plugin, "legacy-texts.yml"); bundledEnglish = resource(plugin, "lang/en.yml");
        this.core = core;
        // A failed registration is swallowed so the plugin still runs on bundled text.
        if (core != null) try { lang = core.registerLang(plugin); } catch (RuntimeException ignored) {}
    }
    private static YamlConfiguration resource(JavaPlugin plugin, String name) {
        InputStream stream = plugin.getResource(name);
        // An absent resource yields an empty config rather than null, keeping every getString call
        // valid.
        if (stream == null) return new YamlConfiguration();
        return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    void reload() { if (lang != null) CoreTexts.reload(lang); }
    String ref(String key) { return lang == null ? bundledEnglish.getString(key, key) : CoreTexts.ref(lang, key); }

    /**
     * "greeting" maps to "messages.greeting", while "ore-names.gold" is used unchanged.
     */
    static String legacyPath(String key) { return key.startsWith("ore-names.") ? key : "messages." + key; }
    /**
     * Returns null when the config value is missing or equals the legacy default.
     */
    String custom(String key) { String path = legacyPath(key), value = plugin.getConfig().getString(path); return value != null && !value.equals(legacy.getString(path)) ? value : null; }
    /**
     * "Found {0} {1}" with (3, "iron") gives "Found 3 iron"; unmatched placeholders stay literal.
     */
    static String fill(String text, Object... args) { for (int i = 0; i < args.length; i++) text = text.replace("{" + i + "}", String.valueOf(args[i])); return text; }
    String word(CommandSender viewer, String key) { String custom = custom(key); if (custom != null) return custom; return lang != null ? CoreTexts.plain(lang, viewer, key) : bundled(viewer, key); }
    void say(CommandSender to, String key, Object... args) {
        Component message = Component.text("[VystormVeins] ", NamedTextColor.DARK_GRAY).append(component(to, key, args));
        if (lang != null) core.send(to, message);
        else to.sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    Component component(CommandSender viewer, String key, Object... args) {
        String custom = custom(key);
        if (custom == null && lang != null) {
            Object[] pairs = new Object[args.length * 2];
            // Args (3, "iron") become ["0", 3, "1", "iron"], naming each value by its position.
            for (int i = 0; i < args.length; i++) { pairs[2 * i] = Integer.toString(i); pairs[2 * i + 1] = args[i]; }
            return CoreTexts.component(lang, viewer, key, pairs);
        }
        // Custom text is used even when lang exists, filled positionally, then parsed as
        // MiniMessage.
        String text = custom != null ? custom : bundled(viewer, key);
        return MiniMessage.miniMessage().deserialize(fill(text, args));
    }

    /**
     * Confines every cast of the stored Object to Lang.
     */
    private static final class CoreTexts {
        static void reload(Object lang) { ((Lang) lang).reload(); }
        static String ref(Object lang, String key) { return ((Lang) lang).ref(key); }
        static String plain(Object lang, CommandSender viewer, String key) { return ((Lang) lang).plain(viewer, key); }
        static Component component(Object lang, CommandSender viewer, String key, Object[] pairs) { return CoreComponents.component(lang, viewer, key, pairs); }
    }
}
