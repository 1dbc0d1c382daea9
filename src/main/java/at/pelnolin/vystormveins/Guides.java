/*
 * Rewrites two bundled resources before they are shown. setup parses a JSON question list and
 * appends a generation-world choice question. tutorial parses a YAML guide and replaces its pages
 * with ones built for the tools that are currently enabled. Both read the whole input as UTF-8,
 * close it, and return the rewritten document as a new UTF-8 byte stream.
 */
package at.pelnolin.vystormveins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/** Builds the setup questions and the tutorial guide from the installed configuration. */
final class Guides {
    private Guides() {}

    private static InputStream bytes(String value) {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the generation-world question, offering the configured worlds or any single world. */
    static InputStream setup(InputStream original, List<String> worlds,
                             List<String> configured) {
        // The try-with-resources closes the original stream, and an IOException from reading or
        // closing is rethrown unchecked.
        try (InputStreamReader reader = new InputStreamReader(original, StandardCharsets.UTF_8)) {
            JsonObject setup = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject question = new JsonObject();
            question.addProperty("id", "generation-world");
            question.addProperty("type", "choice");
            // The recommended answer points at the keep option built below.
            question.addProperty("recommended", "keep");
            Gson gson = new Gson();
            question.add("text", gson.toJsonTree(Map.of(
                    "en", "Where should deposits generate?",
                    "de", "Wo sollen Erze entstehen?",
                    "fr", "Où générer les filons ?",
                    "it", "Dove generare i giacimenti?",
                    "pt_br", "Onde gerar jazidas?",
                    "ru", "Где создавать залежи?",
                    "zh_cn", "要在哪个世界生成矿床？")));
            JsonArray choices = new JsonArray();
            // The keep option is always first and sets the worlds key to the configured list
            // unchanged.
            choices.add(gson.toJsonTree(Map.of(
            "id", "keep",
            "label", Map.of("en", "Keep configured worlds",
                    "de", "Konfigurierte Welten behalten",
                    "fr", "Garder les mondes configurés",
                    "it", "Mantieni i mondi configurati",
                    "pt_br", "Manter mundos configurados",
                    "ru", "Сохранить выбор миров",
                    "zh_cn", "保留已配置的世界"),
            "set", Map.of("config.yml:worlds", configured))));
            for (String world : worlds) {
                choices.add(gson.toJsonTree(Map.of(
                        "id", "world-" + choices.size(),
                        "label", Map.of("en", world),
                        "set", Map.of("config.yml:worlds", List.of(world)))));
            }
            question.add("options", choices);
            // The parsed document must already hold a questions array; the new question goes last.
            setup.getAsJsonArray("questions").add(question);
            return bytes(gson.toJson(setup));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Disabled tools drop their page; the page texts come from the localized words. */
    static InputStream tutorial(InputStream original, YamlConfiguration words,
                                Prospecting.Options rod, VeinMining.Options mining,
                                boolean map, boolean journal) {
        try (InputStreamReader reader = new InputStreamReader(original, StandardCharsets.UTF_8)) {
            YamlConfiguration guide = YamlConfiguration.loadConfiguration(reader);
            // Templates are read by position: page 0 supplies the rod title, page 1 the mining
            // title, and page 2 the closing title and text.
            List<Map<?, ?>> templates = guide.getMapList("pages");
            List<Map<String, Object>> pages = new ArrayList<>();
            if (rod.enabled()) {
                // The crouch hint is appended after a space only when the tool requires sneaking.
                pages.add(Map.of("title", templates.get(0).get("title"), "text", VeinsTexts.fill(
                        words.getString("guide-rod"), rod.item().name())
                        + (rod.sneak() ? " " + words.getString("guide-crouch") : "")));
            }
            if (mining.enabled()) {
                pages.add(Map.of("title", templates.get(1).get("title"), "text", VeinsTexts.fill(
                        words.getString("guide-mine"), mining.maxBlocks())
                        + (mining.sneak() ? " " + words.getString("guide-crouch") : "")));
            }
            // The closing page is also added when no tool page was, so the guide never ends up
            // empty.
            if (map || journal || pages.isEmpty()) {
                pages.add(Map.of("title", templates.get(2).get("title"), "text",
                        map && journal ? templates.get(2).get("text")
                                : map ? "/veinmap"
                                : journal ? "/veinjournal" : words.getString("feature-off")));
            }
            // Replaces the template pages entirely; the guide's other keys are kept.
            guide.set("pages", pages);
            return bytes(guide.saveToString());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
