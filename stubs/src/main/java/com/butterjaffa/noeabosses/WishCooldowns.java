// Stand-in for Noea Bosses' WishCooldowns: the Super Shenron wish cooldown. With dmzrealtime installed it is that
// mod's SUPER ball-set cooldown; without, a deadline (epoch ms) under ForgeData.PlayerPersisted.<Dragon.key>.
// begin also schedules the super dragon balls' respawn (DeepSpaceSavedData) first.
package com.butterjaffa.noeabosses;

import de.sylaria.dmzrealtime.core.BallSet;
import de.sylaria.dmzrealtime.core.Cooldowns;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

public final class WishCooldowns {
    private WishCooldowns() {}

    public enum Dragon {
        SUPER_SHENRON("NoeaSuperShenronWishCooldown", 72L * 3_600_000L);

        private final String key;
        private final long duration;

        Dragon(String key, long duration) { this.key = key; this.duration = duration; }

        public String key() { return key; }
    }

    public static long remaining(ServerPlayer player, Dragon dragon) {
        if (ModList.get().isLoaded("dmzrealtime")) return Realtime.remaining(player);
        return Math.max(0L, persisted(player).m_128454_(dragon.key) - System.currentTimeMillis());
    }

    public static void begin(ServerPlayer player, Dragon dragon) {
        DeepSpaceSavedData.get(player.m_284548_()).startSuperDragonBallRespawn(player.f_8924_.m_129783_().m_46467_());
        if (ModList.get().isLoaded("dmzrealtime")) {
            Realtime.begin(player);
        } else {
            CompoundTag persisted = persisted(player);
            persisted.m_128356_(dragon.key, System.currentTimeMillis() + dragon.duration);
            player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        }
    }

    private static CompoundTag persisted(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted");
    }

    /** Loaded only when dmzrealtime is installed. */
    private static final class Realtime {
        static long remaining(ServerPlayer player) { return Cooldowns.remaining(player, BallSet.SUPER); }

        static void begin(ServerPlayer player) { Cooldowns.begin(player, BallSet.SUPER); }
    }
}
