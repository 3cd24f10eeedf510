// Stand-in for Paper 1.20.1's API.
package org.bukkit.attribute;
public enum Attribute{
    GENERIC_MOVEMENT_SPEED(0.3),GENERIC_ATTACK_DAMAGE(2),GENERIC_FOLLOW_RANGE(48);
    final double defaultValue;
    Attribute(double defaultValue){this.defaultValue=defaultValue;}
}
