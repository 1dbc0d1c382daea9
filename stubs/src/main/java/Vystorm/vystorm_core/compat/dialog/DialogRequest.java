/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** A dialog to show: its body, inputs, buttons, who may act on it and what closing it does. */
public record DialogRequest(Component title, List<DialogBody> body, List<Object> inputs, List<DialogButton> buttons,
                            Predicate<Player> canUse, Runnable onClose, String closeLabel, int columns) {
}
