// Stand-in for Paper 1.20.1's API.
package org.bukkit.entity;
import java.util.UUID;
import org.bukkit.*;
import org.bukkit.persistence.PersistentDataContainer;
public class Entity{
    private final UUID id=UUID.randomUUID(); private final PersistentDataContainer data=new PersistentDataContainer();
    private Location location; private String customName; private boolean dead,persistent,customNameVisible;
    public UUID getUniqueId(){return id;}
    public Location getLocation(){return location.clone();}
    public void teleport(Location l){location=l.clone();}
    public boolean isDead(){return dead;}
    public void remove(){dead=true;location.getWorld().getEntities().remove(this);}
    public void setPersistent(boolean b){persistent=b;}
    public void setCustomName(String n){customName=n;}
    public void setCustomNameVisible(boolean b){customNameVisible=b;}
    public PersistentDataContainer getPersistentDataContainer(){return data;}
    /**
     * Without a custom name, this returns the stub's class name rather than the game's entity type
     * name.
     */
    public String getName(){return customName!=null?ChatColor.stripColor(customName):getClass().getSimpleName();}
    @Override public String toString(){return getClass().getSimpleName()+" "+id+" \""+getName()+"\" at "+location;}
}
