// Stand-in for Paper 1.20.1's API.
package org.bukkit;
import java.util.*;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
public class World{
    private final String name; private final List<Entity> entities=new ArrayList<>();
    final Map<List<Integer>,Block> blocks=new HashMap<>();
    public World(String name){this.name=name;}
    public String getName(){return name;}
    public Block getBlockAt(int x,int y,int z){return blocks.computeIfAbsent(List.of(x,y,z),k->new Block(this,x,y,z));}
    /**
     * This returns the live list, which callers can change, while Bukkit hands back a copy.
     */
    public List<Entity> getEntities(){return entities;}
    public <T extends Entity> T spawn(Location l,Class<T> type,Consumer<T> setup){
        try{T e=type.getDeclaredConstructor().newInstance();e.teleport(l);setup.accept(e);entities.add(e);return e;}catch(ReflectiveOperationException ex){throw new IllegalArgumentException(ex);}
    }
    public void playSound(Location l,Sound s,float volume,float pitch){Bukkit.getServer().print("* sound "+s+" at "+l);}
}
