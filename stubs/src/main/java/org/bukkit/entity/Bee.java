// Stand-in for Paper 1.20.1's API.
package org.bukkit.entity;
import java.util.*;
import org.bukkit.attribute.*;
public class Bee extends Entity{
    private final Map<Attribute,AttributeInstance> attributes=new EnumMap<>(Attribute.class);
    private Entity target; private double health=10,maxHealth=10; private int anger; private boolean aware=true,removeWhenFarAway=true;
    public Entity getTarget(){return target;}
    public void setTarget(Entity t){target=t;}
    public double getMaxHealth(){return maxHealth;}
    public void setMaxHealth(double h){maxHealth=h;}
    /**
     * This clamps to the maximum, while Bukkit throws when health is above it or below zero.
     */
    public void setHealth(double h){health=Math.min(h,maxHealth);}
    public void setAware(boolean b){aware=b;}
    public void setAnger(int ticks){anger=ticks;}
    public void setRemoveWhenFarAway(boolean b){removeWhenFarAway=b;}
    public AttributeInstance getAttribute(Attribute a){return attributes.computeIfAbsent(a,k->new AttributeInstance());}
    @Override public String toString(){return super.toString()+" health="+health+" target="+(target==null?"none":target.getName());}
}
