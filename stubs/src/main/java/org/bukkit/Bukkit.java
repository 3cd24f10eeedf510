// Stand-in for Paper 1.20.1's API.
package org.bukkit;
import java.util.*;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
/** Its static methods hand on to the one running {@link Server}. */
public final class Bukkit{
    static Server server;
    public static Server getServer(){return server;}
    public static PluginManager getPluginManager(){return server;}
    public static BukkitScheduler getScheduler(){return server;}
    public static int getCurrentTick(){return server.tick;}
    public static World getWorld(String name){return server.worlds.get(name);}
    public static List<World> getWorlds(){return new ArrayList<>(server.worlds.values());}
    public static Collection<Player> getOnlinePlayers(){return server.players.values();}
    /**
     * Prints through the server and returns nothing, whereas Bukkit's broadcastMessage returns the
     * number of recipients.
     */
    public static void broadcastMessage(String m){server.print(m);}
    public static Entity getEntity(UUID id){for(World w:server.worlds.values())for(Entity e:w.getEntities())if(e.getUniqueId().equals(id))return e;return null;}
    public static boolean dispatchCommand(CommandSender s,String line){return server.dispatchCommand(s,line);}
    public static CommandSender getConsoleSender(){return server.console;}
}
