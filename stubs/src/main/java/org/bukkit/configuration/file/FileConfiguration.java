// Stand-in for Paper 1.20.1's API.
package org.bukkit.configuration.file;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.*;
public class FileConfiguration extends ConfigurationSection{
    public void save(File f) throws IOException{
        DumperOptions o=new DumperOptions();o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        f.getParentFile().mkdirs();Files.writeString(f.toPath(),new Yaml(o).dump(toMap()),StandardCharsets.UTF_8);
    }
}
