// Stand-in for DragonMineZ's hook on dmzrealtime in its wish packet (both packet forms); its classes load only when that mod is installed.
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.dragonball.DragonDefinition;

import net.minecraft.server.level.ServerPlayer;

import de.sylaria.dmzrealtime.core.BallSet;
import de.sylaria.dmzrealtime.core.Cooldowns;

final class RealtimeCooldowns {
    private RealtimeCooldowns() {}

    static boolean blocked(ServerPlayer player, DragonDefinition definition) {
        BallSet set = BallSet.byId(definition.getBallSetId());
        return set != null && Cooldowns.remaining(player, set) > 0L;
    }

    static void begin(ServerPlayer player, DragonDefinition definition) {
        BallSet set = BallSet.byId(definition.getBallSetId());
        if (set != null) Cooldowns.begin(player, set);
    }
}
