// Stand-in for Paper 1.20.1's API.
package org.bukkit.attribute;
public enum Attribute{GENERIC_MOVEMENT_SPEED,GENERIC_ATTACK_DAMAGE,GENERIC_FOLLOW_RANGE}
