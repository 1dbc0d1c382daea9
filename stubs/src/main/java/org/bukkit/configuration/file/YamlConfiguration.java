/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;

/** A configuration read from and written to YAML through SnakeYAML, comments included. */
public class YamlConfiguration extends ConfigurationSection {
    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(true);
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(4096);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException failure) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load configuration", failure);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException failure) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, failure);
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        reader.close();
        loadFromString(text.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try {
            node = yaml().compose(new StringReader(contents));
        } catch (YAMLException invalid) {
            throw new InvalidConfigurationException(invalid);
        }
        getKeys(true).forEach(key -> setComments(key, null));
        for (String key : getKeys(false)) set(key, null);
        if (node == null) return;
        if (!(node instanceof MappingNode mapping)) throw new InvalidConfigurationException("Top level is not a Map.");
        try {
            read(mapping, this);
        } catch (YAMLException invalid) {
            throw new InvalidConfigurationException(invalid);
        }
    }

    private void read(MappingNode mapping, ConfigurationSection section) {
        Yaml yaml = yaml();
        for (NodeTuple tuple : mapping.getValue()) {
            String key = tuple.getKeyNode() instanceof ScalarNode scalar ? scalar.getValue() : dump(tuple.getKeyNode()).strip();
            List<String> lines = new ArrayList<>();
            // Only the block comments above a key are read; comments at the end of a line are
            // dropped here, whereas Bukkit keeps them as inline comments.
            Optional.ofNullable(tuple.getKeyNode().getBlockComments()).orElse(List.of()).forEach(line ->
                    lines.add(line.getCommentType() == CommentType.BLANK_LINE ? null : strip(line.getValue())));
            // Every nested mapping becomes a section here, even one holding Bukkit's "==" type
            // key, which Bukkit turns back into the serialized object.
            if (tuple.getValueNode() instanceof MappingNode child) {
                read(child, section.createSection(key));
            } else {
                section.set(key, yaml.load(new StringReader(dump(tuple.getValueNode()))));
            }
            section.setComments(key, lines);
        }
    }

    private static String dump(Node node) {
        StringWriter writer = new StringWriter();
        node.setBlockComments(null);
        node.setInLineComments(null);
        node.setEndComments(null);
        yaml().serialize(node, writer);
        return writer.toString();
    }

    private static String strip(String line) { return line.startsWith(" ") ? line.substring(1) : line; }

    public String saveToString() {
        if (getKeys(false).isEmpty()) return "";
        StringWriter writer = new StringWriter();
        yaml().serialize(write(this), writer);
        return writer.toString();
    }

    private MappingNode write(ConfigurationSection section) {
        Yaml yaml = yaml();
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = yaml.represent(entry.getKey());
            List<CommentLine> lines = new ArrayList<>();
            for (String line : section.getComments(entry.getKey())) {
                lines.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, " " + line, CommentType.BLOCK));
            }
            key.setBlockComments(lines.isEmpty() ? null : lines);
            Node value = entry.getValue() instanceof ConfigurationSection child ? write(child) : yaml.represent(entry.getValue());
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
