// Stand-in for the DMZ Plus mod class: loads its config and registers its Gravity Mastery TP listener; its wish
// catalogs are data (data/dmzplus/dragon_wishes).
package com.kiziro.dmzplus;

import com.kiziro.dmzplus.config.DMZPlusConfig;
import com.kiziro.dmzplus.events.GravityMasteryEvents;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod("dmzplus")
public final class DmzPlus {
    public static final String MOD_ID = "dmzplus";

    public DmzPlus() {
        DMZPlusConfig.SPEC.getValues();
        MinecraftForge.EVENT_BUS.register(GravityMasteryEvents.class);
    }
}
