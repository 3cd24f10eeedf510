// Stand-in for Paper 1.20.1's API.
package org.bukkit.event.entity;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
/**
 * The target is fixed, with no reason and no setTarget as in Bukkit.
 */
public class EntityTargetEvent extends Event{
    private final Entity entity,target;
    public EntityTargetEvent(Entity entity,Entity target){this.entity=entity;this.target=target;}
    public Entity getEntity(){return entity;}
    public Entity getTarget(){return target;}
}
