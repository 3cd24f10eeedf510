// Stand-in for Paper 1.20.1's API.
package org.bukkit.event.player;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
/**
 * Carries no action, item, block face or hand, unlike Bukkit's event.
 */
public class PlayerInteractEvent extends Event{
    private final Player player; private final Block clicked;
    public PlayerInteractEvent(Player player,Block clicked){this.player=player;this.clicked=clicked;}
    public Player getPlayer(){return player;}
    public Block getClickedBlock(){return clicked;}
}
