/*
 * Gates Ultra-only rewards on the player being in Ultra RPG mode, and supplies an Experience
 * reward that credits RPG XP through the foreign XP source.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.rpg.RpgApi;
import com.dmzultra.rpg.RpgMode;
import com.dmzultra.rpg.XpSource;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ultra-only rewards, available while the player is in Ultra RPG mode.
 */
final class UltraRpgWishes {

    /** True only when the player is in Ultra RPG mode. */
    static boolean active(ServerPlayer player) {
        return RpgMode.on(player);
    }

    /**
     * Mode is checked first, so the level lookup only runs for players in Ultra RPG mode.
     */
    static boolean hasLevel(ServerPlayer player, int level) {
        return active(player) && RpgApi.level(player) >= level;
    }

    static ConfiguredWish.Reward experience(int amount) {
        return new Experience(amount);
    }

    private UltraRpgWishes() {}

    record Experience(int amount) implements ConfiguredWish.Reward {
        @Override public boolean eligible(ServerPlayer player) {
            // The reward is offered only while the foreign XP source has a positive rate.
            return active(player) && XpSource.FOREIGN.rate() > 0;
        }

        @Override public void grant(ServerPlayer player) {
            long credited = RpgApi.grantXp(player, XpSource.FOREIGN, amount);
            // A credited amount of zero or less becomes an exception, so a grant that Ultra does
            // not credit surfaces as a failure instead of returning normally.
            if (credited <= 0) {
                throw new IllegalStateException("Ultra reported no RPG XP credited");
            }
        }
    }
}
