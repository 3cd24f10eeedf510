// Stand-in for Paper 1.20.1's API.
package org.bukkit.enchantments;
public enum Enchantment{
    DAMAGE_ALL;
    public static Enchantment getByName(String name){for(Enchantment e:values())if(e.name().equals(name))return e;return null;}
}
