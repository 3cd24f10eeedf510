// Stand-in for Paper 1.20.1's API.
package org.bukkit;
import java.util.Locale;
public enum Material{
    AIR(64),STONE(64),SHULKER_BOX(1),DIAMOND(64),GOLDEN_APPLE(64),ENDER_PEARL(16),DIAMOND_SWORD(1);
    private final int maxStack;
    Material(int maxStack){this.maxStack=maxStack;}
    public int getMaxStackSize(){return maxStack;}
    public boolean isAir(){return this==AIR;}
    /**
     * With only seven values here, most real material names give null.
     */
    public static Material matchMaterial(String n){try{return valueOf(n.toUpperCase(Locale.ROOT).replace("MINECRAFT:","").replace(' ','_'));}catch(IllegalArgumentException e){return null;}}
}
