// Stand-in for Paper 1.20.1's API.
package org.bukkit.event.inventory;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
/**
 * Takes an Entity and an Inventory directly, whereas Bukkit's event is built from an
 * InventoryView.
 */
public class InventoryOpenEvent extends Event{
    private final Entity player; private final Inventory inventory;
    public InventoryOpenEvent(Entity player,Inventory inventory){this.player=player;this.inventory=inventory;}
    public Entity getPlayer(){return player;}
    public Inventory getInventory(){return inventory;}
}
