// Stand-in for Paper 1.20.1's API.
package org.bukkit.configuration;
import java.util.*;
/** Nested maps read and written by dotted paths; every key is a string. */
public class ConfigurationSection{
    private final Map<String,Object> map=new LinkedHashMap<>();
    protected void load(Map<?,?> m){m.forEach((k,v)->{Object o=v;if(v instanceof Map<?,?> n){ConfigurationSection s=new ConfigurationSection();s.load(n);o=s;}map.put(String.valueOf(k),o);});}
    protected Map<String,Object> toMap(){Map<String,Object> m=new LinkedHashMap<>();map.forEach((k,v)->m.put(k,v instanceof ConfigurationSection s?s.toMap():v));return m;}
    /**
     * The deep flag is ignored, so nested keys are never listed; Bukkit, given true, also returns
     * every nested key as a dotted path.
     */
    public Set<String> getKeys(boolean deep){return new LinkedHashSet<>(map.keySet());}
    public Object get(String path){int i=path.indexOf('.');if(i<0)return map.get(path);return map.get(path.substring(0,i)) instanceof ConfigurationSection s?s.get(path.substring(i+1)):null;}
    public void set(String path,Object v){
        int i=path.indexOf('.');if(i<0){if(v==null)map.remove(path);else map.put(path,v);return;}
        if(!(map.get(path.substring(0,i)) instanceof ConfigurationSection))map.put(path.substring(0,i),new ConfigurationSection());
        ((ConfigurationSection)map.get(path.substring(0,i))).set(path.substring(i+1),v);
    }
    public String getString(String path){return getString(path,null);}
    public String getString(String path,String def){Object o=get(path);return o==null?def:String.valueOf(o);}
    public int getInt(String path){return getInt(path,0);}
    public int getInt(String path,int def){return get(path) instanceof Number n?n.intValue():def;}
    public long getLong(String path,long def){return get(path) instanceof Number n?n.longValue():def;}
    public double getDouble(String path,double def){return get(path) instanceof Number n?n.doubleValue():def;}
    public boolean getBoolean(String path,boolean def){return get(path) instanceof Boolean b?b:def;}
    public List<String> getStringList(String path){List<String> l=new ArrayList<>();if(get(path) instanceof List<?> v)v.forEach(o->l.add(String.valueOf(o)));return l;}
    public ConfigurationSection getConfigurationSection(String path){return get(path) instanceof ConfigurationSection s?s:null;}
}
