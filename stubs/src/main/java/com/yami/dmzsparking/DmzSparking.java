// Stand-in for the DMZ Sparking mod class: on the client, a plain DragonMineZ WishesScreen that has just opened is
// replaced by Sparking's SparkingWishScreen for the same dragon (at ClientTickEvent START, before other mods' END work).
package com.yami.dmzsparking;

import com.dragonminez.client.gui.WishesScreen;
import com.yami.dmzsparking.client.wish.SparkingWishScreen;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("dmzsparking")
public final class DmzSparking {
    public DmzSparking() {
        MinecraftForge.EVENT_BUS.addListener(DmzSparking::clientTick);
    }

    private static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91080_ != null && client.f_91080_.getClass() == WishesScreen.class) {
            WishesScreen plain = (WishesScreen) client.f_91080_;
            client.m_91152_(new SparkingWishScreen(plain.getEntityId(), plain.getDragonType(), plain.getMaxWishesToSelect()));
        }
    }
}
