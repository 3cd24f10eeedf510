// Stand-in for Paper 1.20.1's API.
package org.bukkit.configuration.file;
import java.io.*;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;
public class YamlConfiguration extends FileConfiguration{
    /** An empty configuration when the file is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File f){try(Reader r=Files.newBufferedReader(f.toPath())){return loadConfiguration(r);}catch(IOException e){return new YamlConfiguration();}}
    /**
     * Bad YAML throws here; Paper logs, returns empty.
     */
    public static YamlConfiguration loadConfiguration(Reader r){YamlConfiguration c=new YamlConfiguration();if(new Yaml().load(r) instanceof Map<?,?> m)c.load(m);return c;}
}
