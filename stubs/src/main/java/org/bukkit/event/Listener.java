// Stand-in for Paper 1.20.1's API.
package org.bukkit.event;
public interface Listener{}
