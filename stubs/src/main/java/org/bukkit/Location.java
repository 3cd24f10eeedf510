// Stand-in for Paper 1.20.1's API.
package org.bukkit;
import java.util.Locale;
import org.bukkit.block.Block;
public class Location{
    private final World world; private double x,y,z;
    public Location(World world,double x,double y,double z){this.world=world;this.x=x;this.y=y;this.z=z;}
    public World getWorld(){return world;}
    public double getX(){return x;}
    public double getY(){return y;}
    public double getZ(){return z;}
    public int getBlockX(){return (int)Math.floor(x);}
    public int getBlockY(){return (int)Math.floor(y);}
    public int getBlockZ(){return (int)Math.floor(z);}
    public Block getBlock(){return world.getBlockAt(getBlockX(),getBlockY(),getBlockZ());}
    public Location clone(){return new Location(world,x,y,z);}
    public Location add(double dx,double dy,double dz){x+=dx;y+=dy;z+=dz;return this;}
    /**
     * Unlike Bukkit, which throws when the two locations are in different worlds, this measures
     * across worlds.
     */
    public double distanceSquared(Location o){double a=x-o.x,b=y-o.y,c=z-o.z;return a*a+b*b+c*c;}
    @Override public String toString(){return String.format(Locale.ROOT,"%s %.1f %.1f %.1f",world.getName(),x,y,z);}
}
