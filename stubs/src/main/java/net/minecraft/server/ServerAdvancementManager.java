// Stand-in for Minecraft's ServerAdvancementManager (SRG names): the loaded advancements (none in the stand-in world).
package net.minecraft.server;

import java.util.Collection;
import java.util.List;

import net.minecraft.advancements.Advancement;

public class ServerAdvancementManager {
    /** getAllAdvancements */
    public Collection<Advancement> m_136028_() { return List.of(); }
}
