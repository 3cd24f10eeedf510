// Stand-in for Paper 1.20.1's API.
package org.bukkit.entity;
public class ArmorStand extends Entity{
    /**
     * Gravity and invulnerability are only stored here; nothing reads them.
     */
    private boolean invisible,marker,gravity=true,invulnerable;
    public void setInvisible(boolean b){invisible=b;}
    public void setMarker(boolean b){marker=b;}
    public void setGravity(boolean b){gravity=b;}
    public void setInvulnerable(boolean b){invulnerable=b;}
    @Override public String toString(){return super.toString()+(invisible&&marker?" invisible marker":"");}
}
