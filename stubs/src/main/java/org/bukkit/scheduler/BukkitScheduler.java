// Stand-in for Paper 1.20.1's API.
package org.bukkit.scheduler;
import org.bukkit.plugin.java.JavaPlugin;
public interface BukkitScheduler{void runTaskLater(JavaPlugin plugin,Runnable task,long delay);}
