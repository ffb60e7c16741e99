// Stand-in for Minecraft's AbstractContainerMenu (SRG names): the open container; syncing is a no-op here.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /** broadcastChanges */
    public void m_38946_() {}
}
