// Stand-in for the DMZ Plus mod class: loads its config (no gameplay hooks in this stand-in).
package com.kiziro.dmzplus;

import com.kiziro.dmzplus.config.DMZPlusConfig;

import net.minecraftforge.fml.common.Mod;

@Mod("dmzplus")
public final class DmzPlus {
    public static final String MOD_ID = "dmzplus";

    public DmzPlus() {
        DMZPlusConfig.SPEC.getValues();
    }
}
