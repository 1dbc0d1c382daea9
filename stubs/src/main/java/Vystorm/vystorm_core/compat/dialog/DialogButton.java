/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** A dialog button and what pressing it does; the response holds the dialog's input values. */
public record DialogButton(Component label, BiConsumer<Player, DialogButton.Response> action) {
    public record Response(Map<String, String> values) {}
}
