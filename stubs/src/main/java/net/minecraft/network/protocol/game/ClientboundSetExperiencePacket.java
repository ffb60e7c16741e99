// Stand-in for Minecraft's ClientboundSetExperiencePacket (SRG names): the player's XP bar, level and total.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
    private final float experienceProgress;
    private final int totalExperience;
    private final int experienceLevel;

    public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
        this.experienceProgress = experienceProgress;
        this.totalExperience = totalExperience;
        this.experienceLevel = experienceLevel;
    }

    public ClientboundSetExperiencePacket(FriendlyByteBuf buf) {
        this.experienceProgress = buf.readFloat();
        this.experienceLevel = buf.m_130242_();
        this.totalExperience = buf.m_130242_();
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeFloat(experienceProgress);
        buf.m_130130_(experienceLevel);
        buf.m_130130_(totalExperience);
    }

    @Override public void m_5797_(ClientGamePacketListener handler) { handler.m_5859_(this); }

    /** getExperienceProgress */
    public float m_133401_() { return experienceProgress; }
    /** getTotalExperience */
    public int m_133402_() { return totalExperience; }
    /** getExperienceLevel */
    public int m_133403_() { return experienceLevel; }
}
