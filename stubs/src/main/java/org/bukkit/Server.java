// Stand-in for Paper 1.20.1's API.
package org.bukkit;
import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.*;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
/** A small server: loads the plug-in named by plugin.yml, ticks, fires events and runs console commands. */
public class Server implements PluginManager,BukkitScheduler{
    private record Handler(Listener listener,Method method,EventHandler info){}
    private record Task(Runnable run,long at,long period){}
    final Map<String,World> worlds=new LinkedHashMap<>();
    final Map<String,Player> players=new LinkedHashMap<>();
    private final Map<String,PluginCommand> commands=new HashMap<>();
    private final List<Handler> handlers=new ArrayList<>();
    private final List<Task> tasks=new ArrayList<>();
    private final PrintStream out;
    private final JavaPlugin plugin;
    int tick; boolean running=true;
    final CommandSender console=new CommandSender(){
        public void sendMessage(String m){print(m);}
        public boolean hasPermission(String p){return true;}
        public String getName(){return "Server";}};

    public Server(File folder,PrintStream out) throws ReflectiveOperationException{
        this.out=out; Bukkit.server=this;
        for(String w:List.of("world","world_nether"))worlds.put(w,new World(w));
        YamlConfiguration desc=YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("plugin.yml"),StandardCharsets.UTF_8));
        plugin=(JavaPlugin)Class.forName(desc.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(desc.getString("name"),new File(folder,"plugins/"+desc.getString("name")));
        ConfigurationSection cmds=desc.getConfigurationSection("commands");
        if(cmds!=null)for(String c:cmds.getKeys(false))commands.put(c,new PluginCommand(c));
        plugin.onEnable();
    }
    public static void main(String[] args) throws Exception{
        Server s=new Server(new File(args.length>0?args[0]:"."),new PrintStream(new FileOutputStream(FileDescriptor.out),true,StandardCharsets.UTF_8));
        BufferedReader in=new BufferedReader(new InputStreamReader(System.in,StandardCharsets.UTF_8));
        for(String l;s.running&&(l=in.readLine())!=null;)if(!l.isBlank())try{s.dispatchCommand(s.console,l);}catch(RuntimeException e){s.print("Error: "+e);}
        if(s.running)s.dispatchCommand(s.console,"stop");
    }
    public void print(String m){out.println(ChatColor.stripColor(m));}
    public PluginCommand getPluginCommand(String name){return commands.get(name);}

    public void registerEvents(Listener l,JavaPlugin p){
        // Only public methods are found here, while Bukkit also registers the listener's own
        // non-public handler methods; the plugin argument is ignored.
        for(Method m:l.getClass().getMethods())if(m.isAnnotationPresent(EventHandler.class))handlers.add(new Handler(l,m,m.getAnnotation(EventHandler.class)));
        handlers.sort(Comparator.comparing(h->h.info().priority()));
    }
    /** Calls each handler that takes the event, in priority order; returns whether the event still stands. */
    public boolean callEvent(Event e){
        // Unlike Bukkit's plugin manager, which returns nothing and logs a handler's exception
        // before going on to the rest, this returns the outcome and rethrows the first failure, so
        // later handlers never run; ignoreCancelled is checked on every event, not only on
        // cancellable ones.
        for(Handler h:handlers)if(h.method().getParameterTypes()[0].isInstance(e)&&!(h.info().ignoreCancelled()&&e.isCancelled()))
            try{h.method().invoke(h.listener(),e);}catch(InvocationTargetException ex){throw new IllegalStateException(ex.getCause());}catch(IllegalAccessException ex){throw new IllegalStateException(ex);}
        return !e.isCancelled();
    }
    private boolean fire(Event e){boolean ok=callEvent(e);print(e.getClass().getSimpleName()+(ok?" passed":" cancelled"));return ok;}

    /**
     * The plugin argument is ignored and no task handle is returned, while Bukkit hands back a
     * BukkitTask.
     */
    public void runTaskLater(JavaPlugin p,Runnable r,long delay){schedule(r,delay,0);}
    public void schedule(Runnable r,long delay,long period){tasks.add(new Task(r,tick+Math.max(1,delay),period));}
    private void tick(int n){
        for(int i=0;i<n;i++){
            tick++;
            for(Task t:new ArrayList<>(tasks))if(t.at()<=tick){tasks.remove(t);if(t.period()>0)tasks.add(new Task(t.run(),tick+t.period(),t.period()));t.run().run();}
            for(World w:worlds.values())for(Entity e:new ArrayList<>(w.getEntities()))if(e instanceof Bee b&&b.getTarget()==null)pickTarget(b);
        }
    }
    /** The mob AI: a bee with no target offers the nearest player within its follow range. */
    private void pickTarget(Bee b){
        Location at=b.getLocation();double best=Math.pow(b.getAttribute(Attribute.GENERIC_FOLLOW_RANGE).getValue(),2);Player target=null;
        for(Player p:players.values()){Location l=p.getLocation();if(l.getWorld()==at.getWorld()&&l.distanceSquared(at)<=best){best=l.distanceSquared(at);target=p;}}
        if(target!=null&&callEvent(new EntityTargetEvent(b,target)))b.setTarget(target);
    }

    private Player player(String name){Player p=players.get(name);if(p==null)throw new IllegalArgumentException("No player "+name);return p;}
    private Location at(World w,String[] a,int i){return new Location(w,Double.parseDouble(a[i]),Double.parseDouble(a[i+1]),Double.parseDouble(a[i+2]));}
    private World world(String[] a,int i,World def){return a.length>i?Objects.requireNonNull(worlds.get(a[i]),a[i]):def;}
    public boolean dispatchCommand(CommandSender s,String line){
        String[] w=line.trim().split("\\s+");String c=w[0].toLowerCase(Locale.ROOT);String[] a=Arrays.copyOfRange(w,1,w.length);
        PluginCommand pc=commands.get(c);if(pc!=null)return pc.execute(s,c,a);
        Player p=a.length>0?players.get(a[0]):null;World pw=p==null?worlds.get("world"):p.getLocation().getWorld();
        switch(c){
            case "say"->print("["+s.getName()+"] "+String.join(" ",a));
            case "tp"->{Location to=at(world(a,4,pw),a,1);if(fire(new PlayerMoveEvent(player(a[0]),p.getLocation(),to)))p.teleport(to);}
            case "gamemode"->{player(a[1]).setGameMode(GameMode.valueOf(a[0].toUpperCase(Locale.ROOT)));print(a[1]+" is now in "+a[0]);}
            case "setblock"->{Block b=world(a,4,pw).getBlockAt(Integer.parseInt(a[0]),Integer.parseInt(a[1]),Integer.parseInt(a[2]));b.setType(Objects.requireNonNull(Material.matchMaterial(a[3]),a[3]));print("Set "+b.getLocation()+" to "+b.getType());}
            case "kill"->{Entity e=Bukkit.getEntity(UUID.fromString(a[0]));if(e!=null)e.remove();print(e==null?"No entity "+a[0]:"Killed "+e.getName());}
            case "tick"->tick(Integer.parseInt(a[0]));
            case "stop"->{plugin.onDisable();running=false;print("Server stopped");}
            case "join"->{players.put(a[0],new Player(a[0],a.length>1&&a[1].equals("op"),new Location(worlds.get("world"),0.5,64,0.5)));print(a[0]+" joined the game");}
            case "sudo"->dispatchCommand(player(a[0]),line.trim().split("\\s+",3)[2]);
            case "look"->player(a[0]).looking=at(pw,a,1);
            case "open"->{Block b=at(pw,a,1).getBlock();if(fire(new PlayerInteractEvent(player(a[0]),b))&&b.inventory!=null&&fire(new InventoryOpenEvent(p,b.inventory))){p.open=b.inventory;print("Inside: "+b.inventory);}}
            case "take"->{print(a[0]+" took: "+player(a[0]).open);if(p.open!=null)p.open.clear();}
            case "close"->{if(player(a[0]).open!=null)fire(new InventoryCloseEvent(p,p.open));p.open=null;}
            case "break"->{Block b=at(pw,a,1).getBlock();if(fire(new BlockBreakEvent(b,player(a[0]))))b.setType(Material.AIR);}
            case "place"->{Block b=at(pw,a,1).getBlock();if(fire(new BlockPlaceEvent(b,player(a[0]))))b.setType(Material.matchMaterial(a[4]));}
            case "attack"->fire(new EntityDamageByEntityEvent(player(a[0]),player(a[1])));
            case "explode"->{Location o=at(pw,a,0);double r=Double.parseDouble(a[3]);
                List<Block> hit=pw.blocks.values().stream().filter(b->!b.getType().isAir()&&b.getLocation().distanceSquared(o)<=r*r).collect(Collectors.toList());
                Event e=a.length>4?new BlockExplodeEvent(hit):new EntityExplodeEvent(hit);if(fire(e)){hit.forEach(b->b.setType(Material.AIR));print("Destroyed "+hit.size()+" block(s)");}}
            case "entities"->worlds.values().forEach(x->x.getEntities().forEach(e->print(e.toString())));
            case "complete"->{String[] t=line.stripLeading().split(" ",-1);print(String.join(", ",commands.get(t[1]).tabComplete(s,t[1],Arrays.copyOfRange(t,2,t.length))));}
            default->{print("Unknown command: "+c);return false;}
        }
        return true;
    }
}
