/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerChangedWorldEvent extends Event {
    private final Player player;
    private final World from;

    public PlayerChangedWorldEvent(Player player, World from) { this.player = player; this.from = from; }

    public Player getPlayer() { return player; }

}
