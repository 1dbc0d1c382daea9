/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

/** What a panel is rendered for. */
public record PanelContext(Player player) {
}
