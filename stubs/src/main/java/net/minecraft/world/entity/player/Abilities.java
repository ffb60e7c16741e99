// Stand-in for Minecraft's Abilities (SRG names): the player's ability flags.
package net.minecraft.world.entity.player;

public class Abilities {
    /** instabuild */
    public boolean f_35937_;
}
