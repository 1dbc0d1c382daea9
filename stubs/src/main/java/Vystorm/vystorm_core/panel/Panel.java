/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

/** A rendered panel page: title, parts and footer buttons. */
public final class Panel {
    public enum Size { MEDIUM, LARGE }

    private final Component title;
    private Component subtitle;
    private Ui.Item icon;
    private Size size = Size.MEDIUM;
    private final List<Ui.Part<?>> children = new ArrayList<>();
    private final List<Ui.Part<?>> footer = new ArrayList<>();

    private Panel(Component title) { this.title = title; }

    public static Panel page(Component title) { return new Panel(title); }

    public Panel subtitle(Component subtitle) { this.subtitle = subtitle; return this; }

    public Panel icon(Ui.Item icon) { this.icon = icon; return this; }

    public Panel size(Size size) { this.size = size; return this; }

    public Panel child(Ui.Part<?> part) { children.add(part); return this; }

    public Panel footer(Ui.Part<?>... parts) { footer.addAll(List.of(parts)); return this; }

    public Component title() { return title; }

    public Component subtitle() { return subtitle; }

    public List<Ui.Part<?>> children() { return children; }

    public List<Ui.Part<?>> footer() { return footer; }

    /** The part with the id, searched through every nested part and tab. */
    public Ui.Part<?> find(String id) {
        List<Ui.Part<?>> all = new ArrayList<>(children);
        all.addAll(footer);
        for (Ui.Part<?> part : all) {
            Ui.Part<?> found = part.find(id);
            if (found != null) return found;
        }
        return null;
    }
}
