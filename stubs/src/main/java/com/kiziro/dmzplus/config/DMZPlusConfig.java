// Stand-in for DMZ Plus's server config: the Gravity Mastery TP multiplier cap (read by its listener and the mod's verifier).
package com.kiziro.dmzplus.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class DMZPlusConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue GRAVITY_MASTERY_MAX_TP_MULTIPLIER;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        GRAVITY_MASTERY_MAX_TP_MULTIPLIER = builder.defineInRange("gravityMasteryMaxTpMultiplier", 1.5D, 1.0D, 10.0D);
        SPEC = builder.build();
    }

    private DMZPlusConfig() {}
}
