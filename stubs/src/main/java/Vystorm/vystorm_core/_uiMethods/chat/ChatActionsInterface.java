/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.entity.Player;

/**
 * Clickable chat buttons: a click runs "/vbutton <n>", which runs the action for a player who
 * holds the button's permission.
 */
public class ChatActionsInterface {
    private record Button(String permission, Consumer<Player> action) {}

    private final List<Button> buttons = new ArrayList<>();

    public synchronized Component button(String text, String hover, String needsPermission, Consumer<Player> action) {
        buttons.add(new Button(needsPermission, action));
        return Component.text("[" + text + "]")
                .hoverEvent(hover == null ? null : HoverEvent.showText(Component.text(hover)))
                .clickEvent(ClickEvent.runCommand("/vbutton " + (buttons.size() - 1)));
    }

    /** What "/vbutton <n>" does for the player. */
    public boolean press(Player player, String id) {
        Button button;
        synchronized (this) {
            int index;
            try {
                index = Integer.parseInt(id);
            } catch (NumberFormatException unknown) {
                return false;
            }
            if (index < 0 || index >= buttons.size()) return false;
            button = buttons.get(index);
        }
        if (button.permission != null && !player.hasPermission(button.permission)) return false;
        button.action.accept(player);
        return true;
    }
}
