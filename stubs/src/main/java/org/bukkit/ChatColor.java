// Stand-in for Paper 1.20.1's API.
package org.bukkit;
import java.util.regex.Pattern;
public final class ChatColor{
    /**
     * Bukkit also matches x and lowercases the code letter; this does neither.
     */
    public static String translateAlternateColorCodes(char c,String s){return s.replaceAll(Pattern.quote(String.valueOf(c))+"(?=[0-9a-fk-orA-FK-OR])","\u00a7");}
    public static String stripColor(String s){return s.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]","");}
}
