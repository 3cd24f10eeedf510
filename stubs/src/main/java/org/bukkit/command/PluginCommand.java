// Stand-in for Paper 1.20.1's API.
package org.bukkit.command;
import java.util.List;
public class PluginCommand extends Command{
    private CommandExecutor executor; private TabCompleter completer;
    public PluginCommand(String name){super(name);}
    public void setExecutor(CommandExecutor e){executor=e;}
    public void setTabCompleter(TabCompleter c){completer=c;}
    public boolean execute(CommandSender s,String label,String[] args){return executor.onCommand(s,this,label,args);}
    /**
     * With no completer set this fails, while Bukkit falls back to the executor or to player
     * names.
     */
    public List<String> tabComplete(CommandSender s,String label,String[] args){return completer.onTabComplete(s,this,label,args);}
}
