/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The parts a panel is built of: plain data with ids, texts and handlers. */
public final class Ui {
    private Ui() {}

    public enum TextStyle { NORMAL, MUTED }

    /** What a handler gets: the acting player, and the wish to render again or to close. */
    public static final class Interaction {
        private final Player player;
        private boolean refresh;
        private Consumer<Player> then;

        Interaction(Player player) { this.player = player; }

        public Player player() { return player; }

        public void refresh() { refresh = true; }

        public void closeAndThen(Consumer<Player> then) { this.then = then; }

        boolean refreshRequested() { return refresh; }

        Consumer<Player> closing() { return then; }
    }

    /** An icon. */
    public record Item(Material material) {}

    /** A part with an optional id. */
    public abstract static class Part<T extends Part<T>> {
        private String id;

        @SuppressWarnings("unchecked")
        public T id(String id) { this.id = id; return (T) this; }

        public String id() { return id; }

        List<Part<?>> parts() { return List.of(); }

        Part<?> find(String wanted) {
            if (wanted.equals(id)) return this;
            for (Part<?> part : parts()) {
                Part<?> found = part.find(wanted);
                if (found != null) return found;
            }
            return null;
        }
    }

    public static final class Box extends Part<Box> {
        private final boolean column;
        private final List<Part<?>> children = new ArrayList<>();
        private int gap, grow, scrollY;

        Box(boolean column) { this.column = column; }

        public Box gap(int gap) { this.gap = gap; return this; }

        public Box grow(int grow) { this.grow = grow; return this; }

        public Box scrollY(int height) { scrollY = height; return this; }

        public Box child(Part<?> part) { children.add(part); return this; }

        public Box children(Part<?>... parts) { children.addAll(List.of(parts)); return this; }

        @Override List<Part<?>> parts() { return children; }
    }

    public static final class Text extends Part<Text> {
        private final Component text;
        private TextStyle style = TextStyle.NORMAL;
        private int level;

        Text(Component text) { this.text = text; }

        public Text style(TextStyle style) { this.style = style; return this; }

        public Text level(int level) { this.level = level; return this; }

        public Component text() { return text; }

    }

    public static final class Button extends Part<Button> {
        private Component label;
        private Item icon;
        private String look = "normal";
        private boolean disabled;
        private Component confirmTitle, confirmText;
        private Function<Interaction, Result> onClick;

        public Button label(Component label) { this.label = label; return this; }

        public Button icon(Item icon) { this.icon = icon; return this; }

        public Button primary() { look = "primary"; return this; }

        public Button ghost() { look = "ghost"; return this; }

        public Button danger() { look = "danger"; return this; }

        public Button disabled(boolean disabled) { this.disabled = disabled; return this; }

        public Button confirm(Component title, Component text) { confirmTitle = title; confirmText = text; return this; }

        public Button onClick(Function<Interaction, Result> onClick) { this.onClick = onClick; return this; }

        public Component label() { return label; }

        public boolean disabled() { return disabled; }

        public Component confirmText() { return confirmText; }

        Function<Interaction, Result> handler() { return onClick; }
    }

    public static final class Toggle extends Part<Toggle> {
        private final Component label;
        private boolean value, disabled;
        private Component description;
        private BiFunction<Interaction, Boolean, Result> onChange;

        Toggle(Component label) { this.label = label; }

        public Toggle value(boolean value) { this.value = value; return this; }

        public Toggle disabled(boolean disabled) { this.disabled = disabled; return this; }

        public Toggle description(Component description) { this.description = description; return this; }

        public Toggle onChange(BiFunction<Interaction, Boolean, Result> onChange) { this.onChange = onChange; return this; }

        public boolean value() { return value; }

        public boolean disabled() { return disabled; }

        BiFunction<Interaction, Boolean, Result> handler() { return onChange; }
    }

    public static final class KeyValues extends Part<KeyValues> {
        private final Map<String, Component> rows = new LinkedHashMap<>();

        public KeyValues row(String key, Component value) { rows.put(key, value); return this; }

        public KeyValues row(String key, String value) { return row(key, Component.text(value)); }

        public Map<String, Component> rows() { return rows; }
    }

    public static final class ListItem extends Part<ListItem> {
        private final Component title;
        private Component subtitle;
        private Item icon;

        ListItem(String id, Component title) { this.title = title; id(id); }

        public ListItem subtitle(Component subtitle) { this.subtitle = subtitle; return this; }

        public ListItem icon(Item icon) { this.icon = icon; return this; }

        public Component title() { return title; }

        public Component subtitle() { return subtitle; }
    }

    public static final class ListView extends Part<ListView> {
        private final List<ListItem> items = new ArrayList<>();
        private String selected;
        private BiFunction<Interaction, String, Result> onSelect;

        public <R> ListView items(List<R> rows, Function<R, ListItem> item) { rows.forEach(row -> items.add(item.apply(row))); return this; }

        public ListView selected(String selected) { this.selected = selected; return this; }

        public ListView onSelect(BiFunction<Interaction, String, Result> onSelect) { this.onSelect = onSelect; return this; }

        public List<ListItem> items() { return items; }

        public String selected() { return selected; }

        BiFunction<Interaction, String, Result> handler() { return onSelect; }
    }

    public static final class Select extends Part<Select> {
        private final Component label;
        private final Map<String, Component> options = new LinkedHashMap<>();
        private String value;
        private BiFunction<Interaction, String, Result> onChange;

        Select(Component label) { this.label = label; }

        public Select option(String id, Component name) { options.put(id, name); return this; }

        public Select option(String id, String name, Item icon) { return option(id, Component.text(name)); }

        public Select value(String value) { this.value = value; return this; }

        public Select onChange(BiFunction<Interaction, String, Result> onChange) { this.onChange = onChange; return this; }

        public Map<String, Component> options() { return options; }

        public String value() { return value; }

        BiFunction<Interaction, String, Result> handler() { return onChange; }
    }

    public static final class Tabs extends Part<Tabs> {
        private final Map<String, Component> labels = new LinkedHashMap<>();
        private final Map<String, Part<?>> contents = new LinkedHashMap<>();
        private BiFunction<Interaction, String, Result> onTab;

        public Tabs tab(String id, Component label, Part<?> content) { labels.put(id, label); contents.put(id, content); return this; }

        /** A tab whose content is not built in advance; choosing it only runs onTab. */
        public Tabs lazyTab(String id, Component label) { labels.put(id, label); return this; }

        public Tabs onTab(BiFunction<Interaction, String, Result> onTab) { this.onTab = onTab; return this; }

        public Map<String, Component> labels() { return labels; }

        @Override List<Part<?>> parts() { return List.copyOf(contents.values()); }

        BiFunction<Interaction, String, Result> handler() { return onTab; }
    }

    public static Box col() { return new Box(true); }

    public static Box row() { return new Box(false); }

    public static Text text(Component text) { return new Text(text); }

    public static Text heading(Component text) { return new Text(text).level(1); }

    public static Text badge(Component text) { return new Text(text); }

    public static Button button(String id) { return new Button().id(id); }

    public static Toggle toggle(String id, Component label) { return new Toggle(label).id(id); }

    public static KeyValues kv() { return new KeyValues(); }

    public static ListView list(String id) { return new ListView().id(id); }

    public static ListItem listItem(String id, Component title) { return new ListItem(id, title); }

    public static Select select(String id, Component label) { return new Select(label).id(id); }

    public static Tabs tabs(String id) { return new Tabs().id(id); }

    public static Item item(Material material) { return new Item(material); }
}
