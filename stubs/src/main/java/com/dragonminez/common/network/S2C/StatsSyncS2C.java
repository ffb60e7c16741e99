// Stand-in for DragonMineZ's StatsSyncS2C: a player's whole stats tag, applied to that player's client copy.
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class StatsSyncS2C {
    private final int entityId;
    private final CompoundTag stats;

    public StatsSyncS2C(ServerPlayer player) {
        this(player.m_19879_(), StatsProvider.get(StatsCapability.INSTANCE, player).map(StatsData::save).orElseGet(CompoundTag::new));
    }

    private StatsSyncS2C(int entityId, CompoundTag stats) {
        this.entityId = entityId;
        this.stats = stats;
    }

    public static void encode(StatsSyncS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130072_(NbtUtils.m_178063_(message.stats), 1 << 20);
    }

    public static StatsSyncS2C decode(FriendlyByteBuf buffer) {
        int entity = buffer.m_130242_();
        try {
            return new StatsSyncS2C(entity, TagParser.m_129359_(buffer.m_130136_(1 << 20)));
        } catch (CommandSyntaxException error) {
            throw new IllegalArgumentException("Malformed DMZ stats sync", error);
        }
    }

    public static void handle(StatsSyncS2C message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            var level = Minecraft.m_91087_().f_91073_;
            Entity entity = level == null ? null : level.m_6815_(message.entityId);
            if (entity != null) StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> data.load(message.stats));
        });
        context.get().setPacketHandled(true);
    }
}
