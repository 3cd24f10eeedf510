// Stand-in for Paper 1.20.1's API.
package org.bukkit.plugin.java;
import java.io.*;
import java.nio.file.*;
import java.util.Objects;
import java.util.logging.*;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
public abstract class JavaPlugin{
    private String name; private File dataFolder; private FileConfiguration config; private Logger logger;
    /** Called by the server before onEnable. */
    public void init(String name,File dataFolder){
        this.name=name;this.dataFolder=dataFolder;logger=Logger.getAnonymousLogger();logger.setUseParentHandlers(false);
        logger.addHandler(new Handler(){public void publish(LogRecord r){Bukkit.getServer().print("["+r.getLevel()+"] ["+name+"] "+r.getMessage());}public void flush(){}public void close(){}});
    }
    public void onEnable(){}
    public void onDisable(){}
    public String getName(){return name;}
    public File getDataFolder(){return dataFolder;}
    public Logger getLogger(){return logger;}
    /** Copies a file from the plug-in's class path into its data folder, keeping one that is there unless replace. */
    public void saveResource(String path,boolean replace){
        // Bukkit logs a warning when it keeps an existing file; this stays silent.
        File f=new File(dataFolder,path);if(f.exists()&&!replace)return;f.getParentFile().mkdirs();
        try(InputStream in=getClass().getClassLoader().getResourceAsStream(path)){Files.copy(Objects.requireNonNull(in,path),f.toPath(),StandardCopyOption.REPLACE_EXISTING);}catch(IOException e){throw new UncheckedIOException(e);}
    }
    public void saveDefaultConfig(){saveResource("config.yml",false);}
    public FileConfiguration getConfig(){if(config==null)reloadConfig();return config;}
    /**
     * Bukkit also sets the bundled config.yml as defaults; here, keys missing from the file stay
     * absent.
     */
    public void reloadConfig(){config=YamlConfiguration.loadConfiguration(new File(dataFolder,"config.yml"));}
    public PluginCommand getCommand(String name){return Bukkit.getServer().getPluginCommand(name);}
}
