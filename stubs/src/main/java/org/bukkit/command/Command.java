// Stand-in for Paper 1.20.1's API.
package org.bukkit.command;
public class Command{
    private final String name;
    public Command(String name){this.name=name;}
    public String getName(){return name;}
}
