// Stand-in for Paper 1.20.1's API.
package org.bukkit.block;
import org.bukkit.inventory.Inventory;
/** A snapshot: its inventory is a copy that update() writes back to the block. */
public class ShulkerBox extends BlockState{
    private final Inventory snapshot;
    public ShulkerBox(Block b){super(b);snapshot=new Inventory(27,b.getLocation());snapshot.setContents(b.inventory.getContents());}
    public Inventory getSnapshotInventory(){return snapshot;}
    public boolean update(boolean force,boolean applyPhysics){if(getBlock().inventory==null)return false;getBlock().inventory.setContents(snapshot.getContents());return true;}
}
