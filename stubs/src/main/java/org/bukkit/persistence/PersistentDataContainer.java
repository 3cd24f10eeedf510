// Stand-in for Paper 1.20.1's API.
package org.bukkit.persistence;
import java.util.*;
import org.bukkit.NamespacedKey;
public class PersistentDataContainer{
    private final Map<NamespacedKey,Object> values=new HashMap<>();
    /**
     * The type is ignored here; Bukkit also checks that the stored value matches it.
     */
    public boolean has(NamespacedKey key,PersistentDataType type){return values.containsKey(key);}
    public void set(NamespacedKey key,PersistentDataType type,Object value){values.put(key,value);}
}
