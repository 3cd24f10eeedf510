// Stand-in for Paper 1.20.1's API.
package org.bukkit.attribute;
public class AttributeInstance{
    private double base;
    public void setBaseValue(double v){base=v;}
    /**
     * Base only; Paper adds modifiers.
     */
    public double getValue(){return base;}
}
