// Stand-in for Paper 1.20.1's API.
package org.bukkit;
public enum GameMode{SURVIVAL,CREATIVE}
