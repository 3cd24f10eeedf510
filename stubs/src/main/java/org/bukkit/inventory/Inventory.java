// Stand-in for Paper 1.20.1's API.
package org.bukkit.inventory;
import java.util.*;
import java.util.stream.Collectors;
import org.bukkit.Location;
public class Inventory{
    private final ItemStack[] items; private final Location location;
    public Inventory(int size,Location location){items=new ItemStack[size];this.location=location;}
    public Location getLocation(){return location;}
    public boolean isEmpty(){return Arrays.stream(items).allMatch(Objects::isNull);}
    public void clear(){Arrays.fill(items,null);}
    public ItemStack[] getContents(){return items.clone();}
    public void setContents(ItemStack[] c){System.arraycopy(c,0,items,0,items.length);}
    /** Puts each stack in the first empty slot; returns those that found none. */
    public HashMap<Integer,ItemStack> addItem(ItemStack... add){
        HashMap<Integer,ItemStack> left=new HashMap<>();
        // Stacks are never merged into matching partial stacks as Bukkit does; each one goes whole
        // into an empty slot.
        for(int k=0;k<add.length;k++){int i=Arrays.asList(items).indexOf(null);if(i<0)left.put(k,add[k]);else items[i]=add[k];}
        return left;
    }
    @Override public String toString(){return Arrays.stream(items).filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(", ","[","]"));}
}
