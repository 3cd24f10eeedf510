// Stand-in for Paper 1.20.1's API.
package org.bukkit.event;
public abstract class Event{
    private boolean cancelled;
    public boolean isCancelled(){return cancelled;}
    public void setCancelled(boolean c){cancelled=c;}
}
