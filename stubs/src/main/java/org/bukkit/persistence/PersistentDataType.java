// Stand-in for Paper 1.20.1's API.
package org.bukkit.persistence;
public enum PersistentDataType{BYTE}
