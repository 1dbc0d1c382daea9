/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A part of a dialog's body. */
public record DialogBody(Component text) {
    public static DialogBody plainMessage(Component text) { return new DialogBody(text); }
}
