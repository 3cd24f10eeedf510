// Stand-in for Paper 1.20.1's API.
package org.bukkit.inventory;
import java.util.*;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
/**
 * Type and amount are fixed once built, unlike Bukkit's ItemStack, which has setters.
 */
public class ItemStack{
    private final Material type; private final int amount; private final Map<Enchantment,Integer> enchantments=new EnumMap<>(Enchantment.class);
    public ItemStack(Material type,int amount){this.type=type;this.amount=amount;}
    public void addUnsafeEnchantment(Enchantment e,int level){enchantments.put(e,level);}
    @Override public String toString(){return type+" x"+amount+(enchantments.isEmpty()?"":" "+enchantments);}
}
