package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.combat.HealContext;
import com.dragonminez.common.passives.ClassPassives;
import com.dragonminez.common.passives.IClassPassive;
import com.dragonminez.common.racial.HealSource;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.world.worldboss.WorldBossManager;

import net.minecraft.server.level.ServerPlayer;

/**
 * A heal is independent when it is not a system, ally-technique or world-boss
 * heal and the player's class passive does not override the received-healing
 * multiplier.
 */
public final class HealthReceiver221 {
    /**
     * World-boss and system or ally-technique heals are never independent.
     */
    public static boolean independent(ServerPlayer player, StatsData data) {
        if (HealContext.isSystemHeal() || HealContext.isAllyTechniqueHeal() ||
                WorldBossManager.activeFor(player) != null) return false;
        IClassPassive passive = ClassPassives.get(data);
        if (passive == null) return true;
        try {
            // If the passive does not override healingReceivedMultiplier, getMethod resolves the
            // interface's own method. Its declaring class is then IClassPassive itself.
            return passive.getClass().getMethod("healingReceivedMultiplier", StatsData.class)
                    .getDeclaringClass() == IClassPassive.class;
        } catch (NoSuchMethodException ignored) {
            // A missing method counts as not independent.
            return false;
        }
    }

    /**
     * Returned as Class<?>, so callers need no compile-time reference to HealSource.
     */
    public static Class<?> healSourceType() { return HealSource.class; }

    private HealthReceiver221() {}
}
