// Stand-in for Paper 1.20.1's API.
package org.bukkit.block;
import org.bukkit.*;
import org.bukkit.inventory.Inventory;
public class Block{
    private final World world; private final int x,y,z; private Material type=Material.AIR;
    /** The 27 slots of a shulker box block, else null. */
    public Inventory inventory;
    public Block(World world,int x,int y,int z){this.world=world;this.x=x;this.y=y;this.z=z;}
    public Location getLocation(){return new Location(world,x,y,z);}
    public Material getType(){return type;}
    public void setType(Material m){type=m;inventory=m==Material.SHULKER_BOX?new Inventory(27,getLocation()):null;}
    public BlockState getState(){return inventory!=null?new ShulkerBox(this):new BlockState(this);}
}
