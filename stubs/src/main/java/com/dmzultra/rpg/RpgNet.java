// Stand-in for dmzultra's RPG channel (dmzultra:rpg): level-up toasts and record sync to the client.
package com.dmzultra.rpg;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RpgNet {
    public static final SimpleChannel NET = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("dmzultra", "rpg"), () -> "1", "1"::equals, "1"::equals);
    private static boolean registered;
    /** Last values the client received (client side). */
    public static volatile int clientLevel;
    public static volatile long clientXp;

    private RpgNet() {}

    public static boolean ready() { return registered; }

    public static synchronized void register() {
        if (registered) return;
        Optional<NetworkDirection> toClient = Optional.of(NetworkDirection.PLAY_TO_CLIENT);
        NET.registerMessage(0, LevelUp.class, LevelUp::encode, LevelUp::decode, LevelUp::handle, toClient);
        NET.registerMessage(1, Sync.class, Sync::encode, Sync::decode, Sync::handle, toClient);
        registered = true;
    }

    public record LevelUp(boolean toast, int from, int to, int points) {
        static void encode(LevelUp m, FriendlyByteBuf b) { b.writeBoolean(m.toast); b.writeInt(m.from); b.writeInt(m.to); b.writeInt(m.points); }
        static LevelUp decode(FriendlyByteBuf b) { return new LevelUp(b.readBoolean(), b.readInt(), b.readInt(), b.readInt()); }
        static void handle(LevelUp m, Supplier<NetworkEvent.Context> c) { clientLevel = m.to; c.get().setPacketHandled(true); }
    }

    public record Sync(int level, long xp) {
        static void encode(Sync m, FriendlyByteBuf b) { b.writeInt(m.level); b.writeLong(m.xp); }
        static Sync decode(FriendlyByteBuf b) { return new Sync(b.readInt(), b.readLong()); }
        static void handle(Sync m, Supplier<NetworkEvent.Context> c) { clientLevel = m.level; clientXp = m.xp; c.get().setPacketHandled(true); }
    }
}
