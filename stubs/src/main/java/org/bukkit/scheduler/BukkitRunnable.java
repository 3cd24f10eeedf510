// Stand-in for Paper 1.20.1's API.
package org.bukkit.scheduler;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
public abstract class BukkitRunnable implements Runnable{
    /**
     * Ignores the plugin and returns nothing, where Bukkit returns a BukkitTask.
     */
    public void runTaskTimer(JavaPlugin plugin,long delay,long period){Bukkit.getServer().schedule(this,delay,period);}
    public void runTaskLater(JavaPlugin plugin,long delay){Bukkit.getServer().schedule(this,delay,0);}
}
