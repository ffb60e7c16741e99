// Stand-in for dmzultra's UI sound cues (presentation only: nothing is played).
package com.dmzultra.fxsounds;

import net.minecraft.server.level.ServerPlayer;

public final class FxSounds {
    private FxSounds() {}

    public static void to(ServerPlayer player, String key, float volume, float pitch) {
        // Sound playback is client presentation; the stand-in plays nothing.
    }
}
