// Stand-in for Paper 1.20.1's API.
package org.bukkit.command;
public interface CommandSender{
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
