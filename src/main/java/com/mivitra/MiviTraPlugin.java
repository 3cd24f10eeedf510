/*
 * Runs timed loot dungeons. Each dungeon is a box between two corners with four shulker boxes.
 * Positions come from dungeons.yml, while timing and loot come from config.yml. A task runs every
 * 20 ticks to count down, open a dungeon (filling shulkers, spawning holograms and tagged guardian
 * bees) and close it when the shulker window ends. Event handlers gate shulker access by each
 * box's open time, protect the region, steer bees toward survival players inside, and pay console
 * rewards when a shulker is closed empty. The /beedungeon command shows status and lets admins
 * reload, open, close and place corners and shulkers, saving changes to dungeons.yml.
 */
package com.mivitra;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One instance serves as plugin, listener, command executor and tab completer, so events, commands
 * and the timer all share the fields below.
 */
public final class MiviTraPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Keyed by dungeon id; LinkedHashMap keeps file order, which status output, tab completion and
     * dungeonAt's first-match search follow.
     */
    private final Map<String, Dungeon> dungeons = new LinkedHashMap<>();
    private final Random random = new Random();
    private File dungeonsFile;
    private FileConfiguration dungeonsConfig;
    private File messagesFile;
    private FileConfiguration messagesConfig;
    private String locale;
    /**
     * Persistent-data tags mark spawned bees and hologram stands, so they are recognised by tag
     * rather than by stored UUIDs, for example after a restart.
     */
    private NamespacedKey beeKey;
    private NamespacedKey hologramKey;

    @Override public void onEnable(){
        saveDefaultConfig();
        loadMessages();
        beeKey=new NamespacedKey(this,"mivitra_bee");
        hologramKey=new NamespacedKey(this,"mivitra_hologram");
        removeAllMiviTraHolograms(); // remove leftover hologram stands tagged by this plugin
        // getCommand returns null when the command is absent from plugin.yml, so requireNonNull
        // makes enabling fail at once instead of later.
        loadDungeonData(); Bukkit.getPluginManager().registerEvents(this,this); PluginCommand c=Objects.requireNonNull(getCommand("beedungeon"));
        c.setExecutor(this); c.setTabCompleter(this); startTickTask();
        getLogger().info("MiviTra enabled for Paper 1.20.1. Dungeons: "+dungeons.size());
    }
    private void loadMessages(){
        locale=getConfig().getString("settings.language","en_US");
        // Any language other than ru_RU or en_US (case-insensitive) falls back to en_US; e.g.
        // de_DE loads messages_en_US.yml.
        if(!locale.equalsIgnoreCase("ru_RU") && !locale.equalsIgnoreCase("en_US")) locale="en_US";
        File ru=new File(getDataFolder(),"messages_ru.yml");
        File en=new File(getDataFolder(),"messages_en_US.yml");
        File legacy=new File(getDataFolder(),"messages.yml");
        // messages.yml is copied into messages_ru.yml only while the Russian file is absent; if
        // the copy fails, the next line writes the bundled default instead.
        if(legacy.exists() && !ru.exists()) try{Files.copy(legacy.toPath(),ru.toPath(),StandardCopyOption.REPLACE_EXISTING);}catch(IOException ex){getLogger().warning("Could not migrate messages.yml: "+ex.getMessage());}
        if(!ru.exists()) saveResource("messages_ru.yml",false);
        if(!en.exists()) saveResource("messages_en_US.yml",false);
        messagesFile = locale.equalsIgnoreCase("ru_RU") ? ru : en;
        messagesConfig=YamlConfiguration.loadConfiguration(messagesFile);
    }
    /**
     * Uses fallback when the key or the whole messages file is missing, then translates & colour
     * codes; a missing key with an empty fallback yields "", which callers such as announce treat
     * as "send nothing".
     */
    private String message(String k,String fallback){String v=messagesConfig==null?null:messagesConfig.getString(k); return color(v==null?fallback:v);}    
    /**
     * Placeholders are replaced literally in map order; e.g. {dungeon}→dungeon-1 turns "{dungeon}
     * opened" into "dungeon-1 opened".
     */
    private String message(String k,String fallback,Map<String,String> replacements){String v=message(k,fallback); for(Map.Entry<String,String> e:replacements.entrySet()) v=v.replace(e.getKey(),e.getValue()); return color(v);}    
    /**
     * Builds new Dungeon objects, so open state, bees and hologram UUIDs held by the old ones are
     * dropped; the reload command removes those entities first.
     */
    private void loadDungeonData(){
        dungeons.clear(); dungeonsFile=new File(getDataFolder(),"dungeons.yml");
        if(!dungeonsFile.exists()) saveResource("dungeons.yml",false);
        dungeonsConfig=YamlConfiguration.loadConfiguration(dungeonsFile);
        ConfigurationSection dungeonSection=dungeonsConfig.getConfigurationSection("dungeons"); if(dungeonSection==null){getLogger().warning("No dungeons section found in dungeons.yml");return;}
        for(String id:dungeonSection.getKeys(false)){
            ConfigurationSection s=dungeonSection.getConfigurationSection(id); if(s==null)continue;
            // If the world isn't loaded, readLocation returns nulls, so the dungeon is kept but
            // isConfigured stays false and the tick task skips it.
            String worldName=s.getString("world","world"); World w=Bukkit.getWorld(worldName);
            Location p1=readLocation(w,s.getConfigurationSection("pos1")), p2=readLocation(w,s.getConfigurationSection("pos2"));
            List<Location> sh=new ArrayList<>(); for(int i=1;i<=4;i++) sh.add(readLocation(w,s.getConfigurationSection("shulkers."+i)));
            // Interval is at least 1 second and the first-open delay at least 0, both read from
            // config.yml under the dungeon id.
            long interval=Math.max(1L, getConfig().getLong("dungeons."+id+".interval-seconds",3600L));
            long delay=Math.max(0L, getConfig().getLong("dungeons."+id+".first-open-delay-seconds",60L));
            // Times are in server ticks (20 per second), so the default 60-second delay puts
            // nextOpenTick 1200 ticks ahead.
            Dungeon d=new Dungeon(id,w,p1,p2,sh,interval,delay); d.nextOpenTick=Bukkit.getCurrentTick()+delay*20L; dungeons.put(id,d);
            if(w==null) getLogger().warning("World not found for "+id+": "+worldName);
        }
    }
    /**
     * Coordinates are read as ints, so a location is a block corner; a null world or missing
     * section gives null.
     */
    private Location readLocation(World w,ConfigurationSection s){if(w==null||s==null)return null;return new Location(w,s.getInt("x"),s.getInt("y"),s.getInt("z"));}
    private void saveDungeonData(){if(dungeonsConfig==null)return;try{dungeonsConfig.save(dungeonsFile);}catch(IOException e){getLogger().severe("Could not save dungeons.yml: "+e.getMessage());}}
    /**
     * Starts after 20 ticks and repeats every 20, so every deadline below is checked at one-second
     * granularity.
     */
    private void startTickTask(){new BukkitRunnable(){@Override public void run(){long now=Bukkit.getCurrentTick();for(Dungeon d:dungeons.values())tickDungeon(d,now);}}.runTaskTimer(this,20L,20L);}
    private void tickDungeon(Dungeon d,long now){
        // A dungeon lacking a world, either corner or any of the four shulkers is never opened or
        // advanced.
        if(!d.isConfigured())return;
        if(d.open){
            // Unlock happens once the earliest per-shulker open tick passes; after that each call
            // announces any shulker whose own tick has arrived, each once.
            if(!d.shulkersUnlocked && now>=Arrays.stream(d.shulkerOpenTicks).min().getAsLong())d.shulkersUnlocked=true;if(d.shulkersUnlocked)announceOpenedShulkers(d,now);
            updateShulkerHolograms(d,now);
            // The close deadline is checked only after unlock; the raided flag passed on is
            // whether all four shulkers were claimed.
            if(d.shulkersUnlocked && now>=d.shulkerCloseTick){closeDungeon(d, allShulkersClaimed(d));return;}
            // Once bees exist, dead or missing ones are replaced each second and all are pointed
            // at the nearest survival player inside.
            if(d.beesSpawned){maintainDungeonBees(d);retargetDungeonBees(d);}
            return;
        }
        // With auto-open off, closed dungeons open only through the open command.
        if(!getConfig().getBoolean("settings.auto-open",true))return; long left=d.nextOpenTick-now;
        long count=getConfig().getLong("settings.announce-countdown-seconds",30L)*20L;
        // Example: the default 30-second countdown is 600 ticks; at 590 ticks left the message
        // says max(1, 590/20) = 29 seconds, and countdownSent keeps it from repeating.
        if(left>0&&left<=count&&!d.countdownSent){d.countdownSent=true;announce("opening",d,Math.max(1,left/20L));}
        // left may be negative if the task ran late; anything at or past zero opens.
        if(left<=0)openDungeon(d);
    }
    private void openDungeon(Dungeon d){
        if(!d.isConfigured())return; d.open=true; d.countdownSent=false; long now=Bukkit.getCurrentTick();
        long shulkerDelay=Math.max(0L,getConfig().getLong("settings.shulker-open-delay-seconds",300L));
        long shulkerWindow=Math.max(1L,getConfig().getLong("settings.shulker-open-window-seconds",30L));
        // The shared close tick is the global shulker delay plus window: defaults 300 s and 30 s
        // give now+6600 ticks, and closeTick mirrors it for status. Claim and announce flags reset
        // for the new round.
        d.shulkersUnlocked=false; d.raidAnnounced=false; d.shulkerCloseTick=now+shulkerDelay*20L+shulkerWindow*20L; d.closeTick=d.shulkerCloseTick; d.beesSpawned=false; Arrays.fill(d.rewardClaimed,false); Arrays.fill(d.shulkerAnnounced,false);
        // Each shulker opens after its own configured delay (default 300 s). Loot is filled and
        // holograms rebuilt, removing any stands from the previous round first.
        for(int i=0;i<4;i++)d.shulkerOpenTicks[i]=now+getShulkerDelaySeconds(d,i+1)*20L; prepareShulkers(d); removeShulkerHolograms(d); createShulkerHolograms(d);
        // If a survival player is already inside at opening, bees spawn now instead of waiting for
        // a move event; one such player is enough.
        for(Player p:Bukkit.getOnlinePlayers()) if(isValidBeeTarget(p)&&d.contains(p.getLocation())){spawnBeesIfNeeded(d);break;}
        announce("opened",d,0); playSound(d.center(),"open",1,1);
    }
    private void closeDungeon(Dungeon d,boolean raided){
        // Clears bees, holograms and shulker contents and schedules the next opening interval
        // seconds ahead; e.g. 3600 s is 72000 ticks.
        d.open=false; removeDungeonBees(d); removeShulkerHolograms(d); clearShulkers(d); d.nextOpenTick=Bukkit.getCurrentTick()+d.interval*20L; d.countdownSent=false;
        if(raided)announce("raided",d,0); else announce("closed",d,0); playSound(d.center(),raided?"raided":"close",1,1);
    }
    /**
     * Unset or non-shulker locations are skipped; shulker numbers are list index plus one.
     */
    private void prepareShulkers(Dungeon d){for(int i=0;i<d.shulkers.size();i++){Location l=d.shulkers.get(i);if(l==null)continue;if(l.getBlock().getState() instanceof ShulkerBox b)fillShulkerLoot(d,i+1,b);}}
    /**
     * Unlooted items are wiped at close; update(true,false) forces the change without physics.
     */
    private void clearShulkers(Dungeon d){for(Location l:d.shulkers){if(l==null)continue;if(l.getBlock().getState() instanceof ShulkerBox b){b.getSnapshotInventory().clear();b.update(true,false);}}}
    private void fillShulkerLoot(Dungeon d,int shulker,ShulkerBox box){
        // State is re-read from the block instead of using the passed snapshot; if the block is no
        // longer a shulker, no loot is placed.
        Block block=box.getBlock(); if(!(block.getState() instanceof ShulkerBox freshBox)){getLogger().warning("Configured location is no longer a shulker: "+d.id+" #"+shulker);return;}
        // update(true,true) forces the state and applies physics; its result is only logged.
        freshBox.getSnapshotInventory().clear(); int count=fillLoot(d,shulker,freshBox.getSnapshotInventory()); boolean updated=freshBox.update(true,true);
        getLogger().info("Prepared loot for "+d.id+" shulker #"+shulker+": "+count+" stack(s), update="+updated);
        // Re-check one tick later and refill once if the shulker came out empty.
        new BukkitRunnable(){@Override public void run(){
            // Runs one tick later; if the block stopped being a shulker, verification stops with a
            // warning.
            if(!(block.getState() instanceof ShulkerBox retryBox)){getLogger().warning("Shulker disappeared before loot verification: "+d.id+" #"+shulker);return;}
            if(!retryBox.getSnapshotInventory().isEmpty())return;
            // The refill rolls again, so contents can differ from the first try; an empty first
            // result can also come simply from every chance roll failing.
            retryBox.getSnapshotInventory().clear(); int retryCount=fillLoot(d,shulker,retryBox.getSnapshotInventory()); boolean retryUpdated=retryBox.update(true,true);
            getLogger().info("Retried loot for "+d.id+" shulker #"+shulker+": "+retryCount+" stack(s), update="+retryUpdated);
            // One more tick later this only logs a warning; no further refill is attempted.
            Bukkit.getScheduler().runTaskLater(MiviTraPlugin.this,()->{if(block.getState() instanceof ShulkerBox current&&current.getSnapshotInventory().isEmpty())getLogger().warning("Loot still empty after retry for "+d.id+" shulker #"+shulker+". Check that config.yml has dungeons."+d.id+".shulkers."+shulker+".loot and valid ITEM materials.");},1L);
        }}.runTaskLater(this,1L);
    }
    /**
     * config.yml is searched first, then the same path in dungeons.yml.
     */
    private ConfigurationSection getLootSection(Dungeon d,int shulker){String path="dungeons."+d.id+".shulkers."+shulker+".loot"; ConfigurationSection s=getConfig().getConfigurationSection(path); if(s==null&&dungeonsConfig!=null)s=dungeonsConfig.getConfigurationSection(path); return s;}
    /**
     * Returns the number of stacks created, counting each split stack, whether or not addItem had
     * room for it.
     */
    private int fillLoot(Dungeon d,int shulker,Inventory inv){
        ConfigurationSection sec=getLootSection(d,shulker); if(sec==null){getLogger().warning("No loot section found at dungeons."+d.id+".shulkers."+shulker+".loot in config.yml or dungeons.yml");return 0;}
        int count=0;
        for(String id:sec.getKeys(false)){
            // An entry may arrive as a section or as a plain map; each field is read from it
            // first, then from config.yml at the full path. chance is clamped to 0..100 and parsed
            // leniently, so "12.5" works and "abc" uses the fallback.
            String path="dungeons."+d.id+".shulkers."+shulker+".loot."+id; Object raw=sec.get(id); Map<?,?> mapRaw=raw instanceof Map<?,?> m?m:null; ConfigurationSection item=raw instanceof ConfigurationSection s?s:null; double chance=Math.max(0,Math.min(100,asDouble(item!=null?item.get("chance"):(mapRaw!=null?mapRaw.get("chance"):null),getConfig().getDouble(path+".chance",0))));
            // The entry is kept when a roll in [0,100) is below chance: 100 always passes, 0
            // never. COMMAND entries put nothing in the box; command rewards come from the rewards
            // section on claim.
            if(random.nextDouble()*100>=chance)continue; Object typeObj=item!=null?item.get("type"):(mapRaw!=null?mapRaw.get("type"):null); String type=String.valueOf(typeObj==null?getConfig().getString(path+".type","ITEM"):typeObj); if(type.equalsIgnoreCase("COMMAND"))continue;
            Object matObj=item!=null?item.get("material"):(mapRaw!=null?mapRaw.get("material"):null); String matName=String.valueOf(matObj==null?getConfig().getString(path+".material","AIR"):matObj); Material mat=Material.matchMaterial(matName);
            // Unknown or air materials are logged and the entry is skipped.
            if(mat==null||mat.isAir()){getLogger().warning("Invalid loot material '"+matName+"' at "+path+".material");continue;}
            Object minObj=item!=null?item.get("min"):(mapRaw!=null?mapRaw.get("min"):null), maxObj=item!=null?item.get("max"):(mapRaw!=null?mapRaw.get("max"):null);
            // min is at least 1, max at least min and defaulting to min. Example: min 2, max 5
            // gives 2+nextInt(4), so 2 to 5; min 5, max 2 always gives 5.
            int min=Math.max(1,asInt(minObj,getConfig().getInt(path+".min",1))), max=Math.max(min,asInt(maxObj,getConfig().getInt(path+".max",min))); int amount=min+random.nextInt(max-min+1);
            // Enchantments come from the entry's own section, else from config.yml at the same path.
            ConfigurationSection ench=item!=null?item.getConfigurationSection("enchantments"):null;
            if(ench==null)ench=getConfig().getConfigurationSection(path+".enchantments");
            // Amounts are split by the material's stack size: 70 of an item stacking to 16 becomes
            // four stacks of 16 and one of 6, adding 5 to count; each stack gets the enchantments.
            while(amount>0){int stack=Math.min(amount,mat.getMaxStackSize());ItemStack is=new ItemStack(mat,stack);applyConfiguredEnchantments(is,ench);inv.addItem(is);count++;amount-=stack;}
        }
        return count;
    }
    /**
     * Numbers convert directly, other values are parsed from their text, and null or unparsable
     * input returns fallback; asInt does the same with Integer.parseInt, so "3.0" falls back
     * there.
     */
    private double asDouble(Object o,double fallback){if(o instanceof Number n)return n.doubleValue();if(o!=null){try{return Double.parseDouble(o.toString());}catch(NumberFormatException ignored){}}return fallback;}
    private int asInt(Object o,int fallback){if(o instanceof Number n)return n.intValue();if(o!=null){try{return Integer.parseInt(o.toString());}catch(NumberFormatException ignored){}}return fallback;}
    /**
     * Keys are upper-cased and looked up by Bukkit enchantment name, retrying without a MINECRAFT:
     * prefix; levels below 1 become 1, and addUnsafeEnchantment allows levels and items vanilla
     * would reject.
     */
    private void applyConfiguredEnchantments(ItemStack stack,ConfigurationSection ench){if(ench==null)return;for(String key:ench.getKeys(false)){String normalized=key.toUpperCase(Locale.ROOT);Enchantment e=Enchantment.getByName(normalized);if(e==null)e=Enchantment.getByName(normalized.startsWith("MINECRAFT:")?normalized.substring("MINECRAFT:".length()):normalized);if(e==null){getLogger().warning("Unknown enchantment in loot: "+key);continue;}stack.addUnsafeEnchantment(e,Math.max(1,ench.getInt(key,1)));}}
    private void announceOpenedShulkers(Dungeon d,long now){for(int i=0;i<4;i++){if(!d.shulkerAnnounced[i]&&now>=d.shulkerOpenTicks[i]){d.shulkerAnnounced[i]=true;Bukkit.broadcastMessage(message("chat.shulker-opened","&a📦 &e{dungeon} &aШалкер #{shulker} открыт!",Map.of("{dungeon}",d.id,"{shulker}",String.valueOf(i+1))));}}}
    private long getShulkerDelaySeconds(Dungeon d,int shulker){return Math.max(0,getConfig().getLong("dungeons."+d.id+".shulkers."+shulker+".open-delay-seconds",300L));}
    /**
     * A shulker is usable only after unlock, from its own open tick up to but not including the
     * shared close tick.
     */
    private boolean isShulkerOpen(Dungeon d,int shulker){return d.shulkersUnlocked&&shulker>=1&&shulker<=4&&Bukkit.getCurrentTick()>=d.shulkerOpenTicks[shulker-1]&&Bukkit.getCurrentTick()<d.shulkerCloseTick;}
    /**
     * Copies each world's entity list before removing from it and matches any armor stand with the
     * hologram tag, so stands left by an earlier run are found too; only loaded entities are seen.
     */
    private void removeAllMiviTraHolograms(){if(hologramKey==null)return;for(World w:Bukkit.getWorlds())for(Entity e:new ArrayList<>(w.getEntities())) if(e instanceof ArmorStand as&&as.getPersistentDataContainer().has(hologramKey,PersistentDataType.BYTE))as.remove();}
    /**
     * Stands sit at the centre of the block, 1.45 above its corner. Index i in holograms stands
     * for shulker i+1, which holds because openDungeon only runs with all four shulkers set.
     */
    private void createShulkerHolograms(Dungeon d){for(int i=0;i<d.shulkers.size();i++){Location sh=d.shulkers.get(i); if(sh==null)continue; Location at=sh.clone().add(0.5,1.45,0.5); final int num=i+1;
        // Invisible, gravity-free markers, persisted and tagged so the startup sweep can remove
        // them.
        ArmorStand as=d.world.spawn(at,ArmorStand.class,s->{s.setInvisible(true);s.setMarker(true);s.setGravity(false);s.setInvulnerable(true);s.setPersistent(true);s.getPersistentDataContainer().set(hologramKey,PersistentDataType.BYTE,(byte)1);s.setCustomNameVisible(true);s.setCustomName(message("holograms.shulker-title","&6📦 Шалкер #{shulker}",Map.of("{shulker}",String.valueOf(num))));});d.holograms.add(as.getUniqueId());}updateShulkerHolograms(d,Bukkit.getCurrentTick());}
    /**
     * Before unlock or its own open tick a shulker counts down to opening, afterwards to the
     * shared close. Seconds round up: 21 ticks left gives (21+19)/20 = 2, shown as 00:02.
     */
    private void updateShulkerHolograms(Dungeon d,long now){for(int i=0;i<d.holograms.size();i++){Entity e=Bukkit.getEntity(d.holograms.get(i)); if(!(e instanceof ArmorStand as))continue;int shulker=i+1;if(!d.shulkersUnlocked||now<d.shulkerOpenTicks[shulker-1]){long left=Math.max(0,(d.shulkerOpenTicks[shulker-1]-now+19)/20);as.setCustomName(message("holograms.shulker-locked","&e📦 Шалкер #{shulker} &7| &c⏱ {time}",Map.of("{shulker}",String.valueOf(shulker),"{time}",format(left))));}else{long left=Math.max(0,(d.shulkerCloseTick-now+19)/20);as.setCustomName(message("holograms.shulker-open","&a📦 Шалкер #{shulker} &7| &aОТКРЫТ! &7{time}",Map.of("{shulker}",String.valueOf(shulker),"{time}",format(left))));}}}
    private void removeShulkerHolograms(Dungeon d){for(UUID id:d.holograms){Entity e=Bukkit.getEntity(id);if(e!=null)e.remove();}d.holograms.clear();}
    /**
     * Each reward entry rolls its own chance, so several can fire; %player% and %uuid% are
     * replaced and each command runs as console.
     */
    private void giveCommandRewards(Dungeon d,int shulker,Player p){ConfigurationSection s=getConfig().getConfigurationSection("dungeons."+d.id+".shulkers."+shulker+".rewards"); if(s==null)return;for(String id:s.getKeys(false)){ConfigurationSection r=s.getConfigurationSection(id); if(r==null)continue;double chance=Math.max(0,Math.min(100,r.getDouble("chance",0)));if(random.nextDouble()*100<chance)for(String cmd:r.getStringList("commands")){String c=cmd.replace("%player%",p.getName()).replace("%uuid%",p.getUniqueId().toString());Bukkit.dispatchCommand(Bukkit.getConsoleSender(),c);}}}
    /**
     * Covers every block interaction inside a dungeon: shulker boxes are gated by their window,
     * and with protect-structures on all other blocks there, doors and buttons included, are
     * blocked.
     */
    @EventHandler(ignoreCancelled=true) public void onInteract(PlayerInteractEvent e){
        Block b=e.getClickedBlock(); if(b==null)return; Dungeon d=dungeonAt(b.getLocation()); if(d==null)return;
        // Example: clicking shulker #2 before its open tick, or a shulker box that isn't one of
        // the four, is cancelled with a message and sound.
        if(b.getState()instanceof ShulkerBox){int shulker=getShulkerId(d,b.getLocation());if(!d.open||shulker<=0||!isShulkerOpen(d,shulker)){e.setCancelled(true);e.getPlayer().sendMessage(message("chat.shulker-closed","&c🔒 Шалкер закрыт!"));playSound(b.getLocation(),"shulker-closed",1,0.8f);} }else if(getConfig().getBoolean("settings.protect-structures",true))e.setCancelled(true);
    }
    /**
     * Same gate for inventory opens by location: any container inside a dungeon opens only if it
     * is a configured shulker in its window; inventories without a location pass.
     */
    @EventHandler(ignoreCancelled=true) public void onOpen(InventoryOpenEvent e){if(!(e.getPlayer() instanceof Player))return;Location l=e.getInventory().getLocation();if(l==null)return;Dungeon d=dungeonAt(l);if(d!=null&&(!d.open||getShulkerId(d,l)<=0||!isShulkerOpen(d,getShulkerId(d,l))))e.setCancelled(true);}    
    @EventHandler public void onInventoryClose(InventoryCloseEvent e){
        // Only closes of inventories inside an open dungeon are considered.
        if(!(e.getPlayer() instanceof Player p))return;Location l=e.getInventory().getLocation();if(l==null)return;Dungeon d=dungeonAt(l);if(d==null||!d.open)return;int shulker=getShulkerId(d,l);
        // The first close of a shulker left empty after unlock claims it and pays that player's
        // rewards; later closes of the same box give nothing.
        if(shulker>0&&d.shulkersUnlocked&&!d.rewardClaimed[shulker-1]&&e.getInventory().isEmpty()){d.rewardClaimed[shulker-1]=true;giveCommandRewards(d,shulker,p);String msg=message("chat.shulker-looted","",Map.of("{dungeon}",d.id,"{shulker}",String.valueOf(shulker)));if(!msg.isEmpty())p.sendMessage(msg);}
        // When all four are claimed, the raid message and sound play once per opening, but the
        // dungeon stays open until the shulker close tick.
        if(d.shulkersUnlocked&&allShulkersClaimed(d)&&!d.raidAnnounced){d.raidAnnounced=true;announce("raided",d,0);playSound(d.center(),"raided",1,1);}
    }
    private boolean allShulkersClaimed(Dungeon d){for(boolean b:d.rewardClaimed)if(!b)return false;return true;}
    /**
     * With protect-structures on (default), breaking and placing are blocked inside every dungeon,
     * open or closed.
     */
    @EventHandler(ignoreCancelled=true) public void onBreak(BlockBreakEvent e){if(dungeonAt(e.getBlock().getLocation())!=null&&getConfig().getBoolean("settings.protect-structures",true)){e.setCancelled(true);e.getPlayer().sendMessage(message("chat.protected-block","&cYou cannot break blocks in this dungeon!"));}}    
    @EventHandler(ignoreCancelled=true) public void onPlace(BlockPlaceEvent e){if(dungeonAt(e.getBlock().getLocation())!=null&&getConfig().getBoolean("settings.protect-structures",true))e.setCancelled(true);}    
    /**
     * Only when both players stand in the same open dungeon; there PvP is cancelled only if
     * settings.pvp is false.
     */
    @EventHandler(ignoreCancelled=true) public void onPvP(EntityDamageByEntityEvent e){if(!(e.getEntity() instanceof Player v)||!(e.getDamager() instanceof Player a))return;Dungeon dv=dungeonAt(v.getLocation()),da=dungeonAt(a.getLocation());if(dv==null||da!=dv||!dv.open)return;if(!getConfig().getBoolean("settings.pvp",true))e.setCancelled(true);} 
    /**
     * Tagged bees may target only survival players inside the bee's own open dungeon; any other
     * target is cancelled and cleared.
     */
    @EventHandler public void onTarget(EntityTargetEvent e){if(!(e.getEntity() instanceof Bee b)||!b.getPersistentDataContainer().has(beeKey,PersistentDataType.BYTE))return;if(e.getTarget()instanceof Player p&&isValidBeeTarget(p)){Dungeon d=dungeonAt(b.getLocation());if(d==null||!d.open||!d.contains(p.getLocation())){e.setCancelled(true);b.setTarget(null);}}else{e.setCancelled(true);b.setTarget(null);}} 
    /**
     * Only survival counts; adventure, creative and spectator players are ignored by bees and
     * never trigger spawning.
     */
    private boolean isValidBeeTarget(Player p){return p.getGameMode()==GameMode.SURVIVAL;}
    /**
     * Only moves that change block coordinates are checked; entering an open dungeon spawns bees
     * once per opening and retargets them.
     */
    @EventHandler public void onPlayerMove(PlayerMoveEvent e){if(e.getTo()==null)return;if(e.getFrom().getBlockX()==e.getTo().getBlockX()&&e.getFrom().getBlockY()==e.getTo().getBlockY()&&e.getFrom().getBlockZ()==e.getTo().getBlockZ())return;Dungeon d=dungeonAt(e.getTo());Player p=e.getPlayer();if(d!=null&&d.open&&isValidBeeTarget(p)){spawnBeesIfNeeded(d);retargetDungeonBees(d);}}
    /**
     * beesSpawned is set before spawning so this runs once per opening; each bee starts on the
     * survival player nearest to itself, then "entered" is broadcast.
     */
    private void spawnBeesIfNeeded(Dungeon d){if(!d.open||d.beesSpawned)return;d.beesSpawned=true;int n=Math.max(0,getConfig().getInt("settings.max-bees-per-dungeon",25));for(int i=0;i<n;i++)spawnSingleBee(d);for(UUID id:d.bees){Entity e=Bukkit.getEntity(id);if(e instanceof Bee b){Player target=nearestValidPlayer(d,b.getLocation());if(target!=null)b.setTarget(target);}}announce("entered",d,0);playSound(d.center(),"bee-spawn",1,1);}    
    /**
     * Squared distances avoid square roots; the contains check keeps candidates in the dungeon's
     * world, which distanceSquared requires.
     */
    private Player nearestValidPlayer(Dungeon d,Location around){Player best=null;double dist=Double.MAX_VALUE;for(Player p:Bukkit.getOnlinePlayers()){if(!isValidBeeTarget(p)||!d.contains(p.getLocation()))continue;double dd=p.getLocation().distanceSquared(around);if(dd<dist){dist=dd;best=p;}}return best;}    
    /**
     * All bees share one target, the survival player nearest the dungeon centre; with nobody
     * inside, targets are cleared.
     */
    private void retargetDungeonBees(Dungeon d){Player target=nearestValidPlayer(d,d.center());for(UUID id:d.bees){Entity e=Bukkit.getEntity(id);if(e instanceof Bee b&&!b.isDead()){if(target==null)b.setTarget(null);else b.setTarget(target);}}}
    /**
     * Drops bees that are dead or not found, then spawns up to the configured maximum; a maximum
     * of 0 keeps none.
     */
    private void maintainDungeonBees(Dungeon d){d.bees.removeIf(id->{Entity e=Bukkit.getEntity(id);return e==null||e.isDead();});int max=Math.max(0,getConfig().getInt("settings.max-bees-per-dungeon",25));while(d.bees.size()<max)spawnSingleBee(d);}
    /**
     * Spawns within 4 blocks horizontally of the centre and 1 to 4 blocks above it. Bees are
     * persistent, tagged and angry; the messages-file name overrides the config one, and each
     * attribute is set only if the bee has it.
     */
    private void spawnSingleBee(Dungeon d){Location c=d.center().clone().add((random.nextDouble()-.5)*8,1+random.nextDouble()*3,(random.nextDouble()-.5)*8); Bee b=d.world.spawn(c,Bee.class,bee->{bee.setPersistent(true);bee.setCustomName(message("mob.bee-name-config-only",getConfig().getString("settings.bee.name","&e🐝 Guardian Bee")));bee.setCustomNameVisible(true);bee.setRemoveWhenFarAway(false);bee.getPersistentDataContainer().set(beeKey,PersistentDataType.BYTE,(byte)1);bee.setMaxHealth(getConfig().getDouble("settings.bee.health",100));bee.setHealth(bee.getMaxHealth());bee.setAware(true);bee.setAnger(600);if(bee.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED)!=null)bee.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(getConfig().getDouble("settings.bee.speed",1));if(bee.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE)!=null)bee.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(getConfig().getDouble("settings.bee.damage",8));if(bee.getAttribute(Attribute.GENERIC_FOLLOW_RANGE)!=null)bee.getAttribute(Attribute.GENERIC_FOLLOW_RANGE).setBaseValue(getConfig().getDouble("settings.bee.follow-range",32));});d.bees.add(b.getUniqueId());}    
    /**
     * Resetting beesSpawned lets the next opening spawn a fresh swarm.
     */
    private void removeDungeonBees(Dungeon d){for(UUID id:d.bees){Entity e=Bukkit.getEntity(id);if(e!=null)e.remove();}d.bees.clear();d.beesSpawned=false;}
    /**
     * Returns the first dungeon in map order containing l, so overlapping boxes resolve to the
     * earlier one.
     */
    private Dungeon dungeonAt(Location l){for(Dungeon d:dungeons.values())if(d.contains(l))return d;return null;}    
    private boolean isConfiguredShulker(Dungeon d,Location l){return getShulkerId(d,l)>0;}
    private int getShulkerId(Dungeon d,Location l){for(int i=0;i<d.shulkers.size();i++)if(d.shulkers.get(i)!=null&&sameBlock(d.shulkers.get(i),l))return i+1;return -1;}
    /**
     * Uses key chat.<k> with an empty fallback, so a missing key broadcasts nothing.
     */
    private void announce(String k,Dungeon d,long s){String msg=message("chat."+k,"",Map.of("{dungeon}",d.id,"{seconds}",String.valueOf(s)));if(!msg.isEmpty())Bukkit.broadcastMessage(msg);}    
    /**
     * The sound name comes from the messages file, then config.yml, and must be a Sound constant;
     * unknown names are ignored and no key means no sound.
     */
    private void playSound(Location l,String k,float v,float p){String raw=messagesConfig==null?null:messagesConfig.getString("sounds."+k);if(raw==null)raw=getConfig().getString("settings.sounds."+k);if(raw==null)return;try{l.getWorld().playSound(l,Sound.valueOf(raw),v,p);}catch(IllegalArgumentException ignored){}}    
    /**
     * Any point inside the same block of the same world matches.
     */
    private boolean sameBlock(Location a,Location b){if(a.getWorld()==null||!a.getWorld().equals(b.getWorld()))return false;return a.getBlockX()==b.getBlockX()&&a.getBlockY()==b.getBlockY()&&a.getBlockZ()==b.getBlockZ();}    
    /**
     * Removes holograms and tracked bees; dungeons are not closed and shulker contents stay.
     */
    @Override public void onDisable(){removeAllMiviTraHolograms();for(Dungeon d:dungeons.values())removeDungeonBees(d);}    
    @Override public boolean onCommand(CommandSender s,Command c,String l,String[] a){
        // status (or no arguments) needs no permission; every other subcommand requires
        // mivitra.admin.
        if(a.length==0||a[0].equalsIgnoreCase("status")){status(s);return true;}if(!s.hasPermission("mivitra.admin")){s.sendMessage(message("chat.no-permission","&cYou do not have permission."));return true;}String sub=a[0].toLowerCase(Locale.ROOT);
        // Entities are removed while the old Dungeon objects still hold the bee UUIDs, since
        // loadDungeonData replaces those objects.
        if(sub.equals("reload")){removeAllMiviTraHolograms();for(Dungeon d:dungeons.values())removeDungeonBees(d);reloadConfig();loadMessages();loadDungeonData();s.sendMessage(message("chat.reloaded","&aMiviTra reloaded."));return true;}
        // open and close act only when the state differs; a manual close is never reported as
        // raided.
        if(sub.equals("open")||sub.equals("close")){if(a.length<2){s.sendMessage(message("chat.usage-subcommand","&cUsage: /beedungeon {command} <id>",Map.of("{command}",sub)));return true;}Dungeon d=findDungeon(a[1]);if(d==null){s.sendMessage(message("chat.dungeon-not-found","&cDungeon not found: &f{dungeon}",Map.of("{dungeon}",a[1])));return true;}if(sub.equals("open")){if(!d.open)openDungeon(d);}else if(d.open)closeDungeon(d,false);return true;}
        // The block under the player becomes the corner and its world the dungeon world; the next
        // automatic opening moves to the first-open delay from now.
        if(sub.equals("setpos1")||sub.equals("setpos2")){if(!(s instanceof Player p)||a.length<2){s.sendMessage(message("chat.usage-subcommand","&cUsage: /beedungeon {command} <id>",Map.of("{command}",sub)));return true;}Dungeon d=getDungeon(s,a[1]);if(d==null)return true;Location loc=p.getLocation().getBlock().getLocation();if(sub.equals("setpos1"))d.pos1=loc;else d.pos2=loc;writeLocation("dungeons."+d.id+"."+(sub.equals("setpos1")?"pos1":"pos2"),loc);d.world=loc.getWorld();dungeonsConfig.set("dungeons."+d.id+".world",d.world.getName());d.nextOpenTick=Bukkit.getCurrentTick()+d.firstDelay*20L;saveDungeonData();s.sendMessage(message("chat.position-set","&a{position} set for &e{dungeon}&a: &f{location}",Map.of("{position}",sub.equals("setpos1")?"Position 1":"Position 2","{dungeon}",d.id,"{location}",loc.getBlockX()+" "+loc.getBlockY()+" "+loc.getBlockZ())));return true;}
        // The block targeted within 6 blocks must be a shulker box, and the number must parse to 1
        // through 4.
        if(sub.equals("setshulker")){if(!(s instanceof Player p)||a.length<3){s.sendMessage(color("&cUsage: /beedungeon setshulker <id> <1-4>"));return true;}Dungeon d=getDungeon(s,a[1]);if(d==null)return true;int n;try{n=Integer.parseInt(a[2]);}catch(NumberFormatException ignored){n=-1;}if(n<1||n>4){s.sendMessage(message("chat.shulker-number","&cShulker number must be between 1 and 4."));return true;}Block b=p.getTargetBlockExact(6);if(b==null||!(b.getState() instanceof ShulkerBox)){s.sendMessage(message("chat.look-at-shulker","&cLook at a shulker and run the command again."));return true;}Location loc=b.getLocation();d.shulkers.set(n-1,loc);d.world=loc.getWorld();dungeonsConfig.set("dungeons."+d.id+".world",d.world.getName());writeLocation("dungeons."+d.id+".shulkers."+n,loc);saveDungeonData();s.sendMessage(message("chat.shulker-set","&aShulker &e#{shulker} &aset for &e{dungeon}&a.",Map.of("{shulker}",String.valueOf(n),"{dungeon}",d.id)));return true;}
        if(sub.equals("setup")){if(a.length<2){s.sendMessage(message("chat.setup-usage","&cUsage: /beedungeon setup <id>"));return true;}Dungeon d=getDungeon(s,a[1]);if(d==null)return true;showSetup(s,d);return true;}
        s.sendMessage(message("chat.usage","&e/beedungeon status ..."));return true;
    }
    /**
     * Lookup is lower-cased and tries the exact id first; "3" and "dungeon3" both resolve to
     * "dungeon-3".
     */
    private Dungeon findDungeon(String id){if(id==null)return null;String raw=id.toLowerCase(Locale.ROOT);Dungeon d=dungeons.get(raw);if(d!=null)return d;if(raw.matches("\\d+"))return dungeons.get("dungeon-"+raw);if(raw.matches("dungeon\\d+"))return dungeons.get("dungeon-"+raw.substring("dungeon".length()));if(raw.startsWith("dungeon-")&&raw.length()>8)return dungeons.get("dungeon-"+raw.substring(8));return null;}    
    private Dungeon getDungeon(CommandSender s,String id){Dungeon d=findDungeon(id);if(d==null)s.sendMessage(message("chat.dungeon-not-found","&cDungeon not found: &f{dungeon}",Map.of("{dungeon}",id)));return d;}    
    private void writeLocation(String path,Location l){dungeonsConfig.set(path+".world",l.getWorld().getName());dungeonsConfig.set(path+".x",l.getBlockX());dungeonsConfig.set(path+".y",l.getBlockY());dungeonsConfig.set(path+".z",l.getBlockZ());}    
    private void showSetup(CommandSender s,Dungeon d){s.sendMessage(message("chat.setup-header","&6🐝 &lMiviTra Setup &7— &e{dungeon}",Map.of("{dungeon}",d.id)));s.sendMessage(message("chat.setup-world","&7World: &f{world}",Map.of("{world}",d.world==null?"NOT SET":d.world.getName())));s.sendMessage(message("chat.setup-pos1","&7Position 1: {location}",Map.of("{location}",formatLoc(d.pos1))));s.sendMessage(message("chat.setup-pos2","&7Position 2: {location}",Map.of("{location}",formatLoc(d.pos2))));for(int i=0;i<4;i++)s.sendMessage(message("chat.setup-shulker","&7Shulker #{shulker}: {location}",Map.of("{shulker}",String.valueOf(i+1),"{location}",formatLoc(d.shulkers.get(i)))));s.sendMessage(message("chat.setup-status","&7Status: {status}",Map.of("{status}",d.isConfigured()?message("chat.ready","&aREADY"):message("chat.not-ready","&cNOT READY"))));s.sendMessage(message("chat.setup-loot","&7Loot: &fconfigured separately for all 4 shulkers in config.yml"));}    
    private String formatLoc(Location l){return l==null?"&cNOT SET":"&f"+l.getBlockX()+" "+l.getBlockY()+" "+l.getBlockZ();}
    /**
     * Status shows time to close when open, else to the next opening, floored to whole seconds and
     * never negative; format gives mm:ss, e.g. 125 s → 02:05, with minutes allowed past two
     * digits.
     */
    private void status(CommandSender s){s.sendMessage(message("chat.status-header","&6🐝 BEE DUNGEONS"));for(Dungeon d:dungeons.values()){String st=d.open?message("chat.open-status","&aOPEN"):message("chat.closed-status","&7CLOSED");long secs=d.open?d.closeTick-Bukkit.getCurrentTick():d.nextOpenTick-Bukkit.getCurrentTick();s.sendMessage(message("chat.status-line","{dungeon} {status} {time}",Map.of("{dungeon}",d.id,"{status}",st,"{time}",format(Math.max(0,secs/20L)))));}}    private String format(long secs){return String.format("%02d:%02d",secs/60,secs%60);}    private String color(String s){return ChatColor.translateAlternateColorCodes('&',s==null?"":s);}
    /**
     * Completes subcommands first, then dungeon ids for all but reload and status, then 1 to 4 for
     * setshulker.
     */
    @Override public List<String> onTabComplete(CommandSender s,Command c,String l,String[] a){if(a.length==1)return partial(Arrays.asList("status","open","close","setpos1","setpos2","setshulker","setup","reload"),a[0]);if(a.length==2&&!a[0].equalsIgnoreCase("reload")&&!a[0].equalsIgnoreCase("status"))return partial(new ArrayList<>(dungeons.keySet()),a[1]);if(a.length==3&&a[0].equalsIgnoreCase("setshulker"))return partial(Arrays.asList("1","2","3","4"),a[2]);return Collections.emptyList();}
    /**
     * Case-insensitive prefix match that returns names in their original case.
     */
    private List<String> partial(Collection<String> src,String in){List<String> out=new ArrayList<>();String lower=in.toLowerCase(Locale.ROOT);for(String s:src)if(s.toLowerCase(Locale.ROOT).startsWith(lower))out.add(s);return out;}    
    /**
     * Dungeon blocks are removed from explosion lists whatever protect-structures says, so only
     * blocks outside every dungeon are destroyed.
     */
    @EventHandler(priority=EventPriority.HIGH,ignoreCancelled=true) public void onEntityExplode(EntityExplodeEvent e){Iterator<Block> it=e.blockList().iterator();while(it.hasNext())if(dungeonAt(it.next().getLocation())!=null)it.remove();}    
    @EventHandler(priority=EventPriority.HIGH,ignoreCancelled=true) public void onBlockExplode(BlockExplodeEvent e){Iterator<Block> it=e.blockList().iterator();while(it.hasNext())if(dungeonAt(it.next().getLocation())!=null)it.remove();}
    /**
     * Mutable per-dungeon state. shulkers always has four slots, null when unset; the boolean and
     * tick arrays are indexed by shulker number minus one; bees and holograms hold spawned
     * entities' UUIDs for later removal.
     */
    private static final class Dungeon{final String id;World world;Location pos1;Location pos2;final List<Location> shulkers=new ArrayList<>(Arrays.asList(null,null,null,null));final long interval,firstDelay;long nextOpenTick,closeTick,shulkerCloseTick;boolean open,countdownSent,beesSpawned,shulkersUnlocked,raidAnnounced;final boolean[] rewardClaimed=new boolean[4],shulkerAnnounced=new boolean[4];final long[] shulkerOpenTicks=new long[4];final Set<UUID> bees=new HashSet<>();final List<UUID> holograms=new ArrayList<>();Dungeon(String id,World w,Location pos1,Location pos2,List<Location> shulkers,long interval,long firstDelay){this.id=id;this.world=w;this.pos1=pos1;this.pos2=pos2;this.interval=interval;this.firstDelay=firstDelay;for(int i=0;i<Math.min(4,shulkers.size());i++)this.shulkers.set(i,shulkers.get(i));}
        boolean isConfigured(){if(world==null||pos1==null||pos2==null)return false;for(Location l:shulkers)if(l==null)return false;return true;}
        /**
         * Inclusive box on exact coordinates between block corners: with x corners 0 and 10, a
         * point at 10.5 is outside. The location must be in the dungeon world.
         */
        boolean contains(Location l){if(world==null||pos1==null||pos2==null||l.getWorld()==null||!l.getWorld().equals(world))return false;return l.getX()>=Math.min(pos1.getX(),pos2.getX())&&l.getX()<=Math.max(pos1.getX(),pos2.getX())&&l.getY()>=Math.min(pos1.getY(),pos2.getY())&&l.getY()<=Math.max(pos1.getY(),pos2.getY())&&l.getZ()>=Math.min(pos1.getZ(),pos2.getZ())&&l.getZ()<=Math.max(pos1.getZ(),pos2.getZ());} 
        /**
         * Midpoint of the two corners; both must be set, as they are in any configured dungeon.
         */
        Location center(){return new Location(world,(pos1.getX()+pos2.getX())/2,(pos1.getY()+pos2.getY())/2,(pos1.getZ()+pos2.getZ())/2);}}
}
