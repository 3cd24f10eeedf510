// Stand-in for Paper 1.20.1's API.
package org.bukkit.command;
public interface CommandExecutor{boolean onCommand(CommandSender sender,Command command,String label,String[] args);}
