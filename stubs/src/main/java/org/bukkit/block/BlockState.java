// Stand-in for Paper 1.20.1's API.
package org.bukkit.block;
public class BlockState{
    private final Block block;
    public BlockState(Block block){this.block=block;}
    public Block getBlock(){return block;}
}
