// Stand-in for Paper 1.20.1's API.
package org.bukkit.entity;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
public class Player extends Entity implements CommandSender{
    private final String name; private final boolean op; private GameMode gameMode=GameMode.SURVIVAL;
    /** The block set by the console's look, and the inventory the player has open. */
    public Location looking; public Inventory open;
    public Player(String name,boolean op,Location l){this.name=name;this.op=op;teleport(l);}
    @Override public String getName(){return name;}
    public void sendMessage(String m){Bukkit.getServer().print("[to "+name+"] "+m);}
    /**
     * Every permission here follows op status alone, while Bukkit also applies each permission's
     * own default and any granted attachments.
     */
    public boolean hasPermission(String permission){return op;}
    public GameMode getGameMode(){return gameMode;}
    public void setGameMode(GameMode g){gameMode=g;}
    public Block getTargetBlockExact(int range){return looking!=null&&looking.getWorld()==getLocation().getWorld()&&looking.distanceSquared(getLocation())<=range*range?looking.getBlock():null;}
}
