// Stand-in for dmzultra's Super Dragon Ball channel (dmzultra:balls): wish menu to the client, picks to the server.
package com.dmzultra.space.balls;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class BallNet {
    public static final SimpleChannel NET = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("dmzultra", "balls"), () -> "1", "1"::equals, "1"::equals);
    /** The last menu the client received (client side). */
    public static volatile MenuS2C clientMenu;

    private BallNet() {}

    /** One wish row of the Super Shenron menu. */
    public record WishLine(String id, boolean open, Component name, Component desc, Component why, int chooser, String group, int limits) {}

    public static void register() {
        NET.registerMessage(0, MenuS2C.class, MenuS2C::encode, MenuS2C::decode, MenuS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NET.registerMessage(1, ChooseC2S.class, ChooseC2S::encode, ChooseC2S::decode, ChooseC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    static void sendMenu(ServerPlayer player, int entity, List<WishLine> lines) {
        List<MenuS2C.Row> rows = new ArrayList<>();
        for (WishLine line : lines) rows.add(new MenuS2C.Row(line.id(), line.name().getString(), line.open(), line.chooser()));
        NET.send(PacketDistributor.PLAYER.with(() -> player), new MenuS2C(entity, rows));
    }

    /** Menu rows: the id a pick sends back and the name shown. */
    public record MenuS2C(int entity, List<Row> rows) {
        public record Row(String id, String name, boolean open, int chooser) {}

        static void encode(MenuS2C m, FriendlyByteBuf b) {
            b.writeInt(m.entity);
            b.m_130130_(m.rows.size());
            for (Row row : m.rows) { b.m_130072_(row.id, 256); b.m_130072_(row.name, 256); b.writeBoolean(row.open); b.writeInt(row.chooser); }
        }

        static MenuS2C decode(FriendlyByteBuf b) {
            int entity = b.readInt();
            int n = b.m_130242_();
            if (n < 0 || n > 256) throw new IllegalArgumentException("Invalid wish menu length");
            List<Row> rows = new ArrayList<>(n);
            for (int i = 0; i < n; i++) rows.add(new Row(b.m_130136_(256), b.m_130136_(256), b.readBoolean(), b.readInt()));
            return new MenuS2C(entity, List.copyOf(rows));
        }

        static void handle(MenuS2C m, Supplier<NetworkEvent.Context> c) {
            clientMenu = m;
            c.get().setPacketHandled(true);
        }
    }

    /** The player's pick: dragon entity, wish id (as shown) and target index. */
    public record ChooseC2S(int entity, String id, int target) {
        static void encode(ChooseC2S m, FriendlyByteBuf b) { b.writeInt(m.entity); b.m_130072_(m.id, 256); b.writeInt(m.target); }

        static ChooseC2S decode(FriendlyByteBuf b) { return new ChooseC2S(b.readInt(), b.m_130136_(256), b.readInt()); }

        static void handle(ChooseC2S m, Supplier<NetworkEvent.Context> c) {
            NetworkEvent.Context context = c.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender != null) SuperBalls.choose(sender, m.entity, m.id, m.target);
            });
            context.setPacketHandled(true);
        }
    }
}
