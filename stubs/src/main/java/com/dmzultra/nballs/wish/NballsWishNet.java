// Stand-in for dmzultra's crafted wish channel (dmzultra:nballs): board to the client, picks to the server.
package com.dmzultra.nballs.wish;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NballsWishNet {
    public static final SimpleChannel NET = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("dmzultra", "nballs"), () -> "1", "1"::equals, "1"::equals);
    /** The last board the client received (client side). */
    public static volatile BoardS2C clientBoard;

    private NballsWishNet() {}

    /** One picked wish: its board id, chosen target players and an optional destination. */
    public record Pick(String wish, List<UUID> targets, String dest) {}

    public static void register() {
        NET.registerMessage(0, BoardS2C.class, BoardS2C::encode, BoardS2C::decode, BoardS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NET.registerMessage(1, ChooseC2S.class, ChooseC2S::encode, ChooseC2S::decode, (message, context) -> {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer sender = ctx.getSender();
                if (sender != null) ChooseC2S.handle(message, sender);
            });
            ctx.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    static void sendBoard(ServerPlayer player, CompoundTag board) {
        List<BoardS2C.Row> rows = new ArrayList<>();
        for (Tag raw : board.m_128437_("Wishes", 10)) {
            CompoundTag row = (CompoundTag) raw;
            rows.add(new BoardS2C.Row(row.m_128461_("Id"), row.m_128461_("Name"), row.m_128471_("Open"), row.m_128451_("Chooser")));
        }
        NET.send(PacketDistributor.PLAYER.with(() -> player), new BoardS2C(board.m_128342_("Set"), board.m_128451_("Epoch"), board.m_128451_("Left"), List.copyOf(rows)));
    }

    public record BoardS2C(UUID set, int epoch, int left, List<Row> rows) {
        public record Row(String id, String name, boolean open, int chooser) {}

        static void encode(BoardS2C m, FriendlyByteBuf b) {
            b.m_130077_(m.set); b.writeInt(m.epoch); b.writeInt(m.left); b.m_130130_(m.rows.size());
            for (Row row : m.rows) { b.m_130072_(row.id, 256); b.m_130072_(row.name, 256); b.writeBoolean(row.open); b.writeInt(row.chooser); }
        }

        static BoardS2C decode(FriendlyByteBuf b) {
            UUID set = b.m_130259_(); int epoch = b.readInt(); int left = b.readInt(); int n = b.m_130242_();
            if (n < 0 || n > 256) throw new IllegalArgumentException("Invalid wish board length");
            List<Row> rows = new ArrayList<>(n);
            for (int i = 0; i < n; i++) rows.add(new Row(b.m_130136_(256), b.m_130136_(256), b.readBoolean(), b.readInt()));
            return new BoardS2C(set, epoch, left, List.copyOf(rows));
        }

        static void handle(BoardS2C m, Supplier<NetworkEvent.Context> c) {
            clientBoard = m;
            c.get().setPacketHandled(true);
        }
    }

    /** The summoner's picks for one epoch of a set; farewell dismisses the dragon afterwards. */
    public record ChooseC2S(UUID set, int epoch, List<Pick> picks, boolean farewell) {
        static void encode(ChooseC2S m, FriendlyByteBuf b) {
            b.m_130077_(m.set); b.writeInt(m.epoch); b.writeBoolean(m.farewell); b.m_130130_(m.picks.size());
            for (Pick pick : m.picks) {
                b.m_130072_(pick.wish(), 256);
                b.m_130130_(pick.targets().size());
                for (UUID target : pick.targets()) b.m_130077_(target);
                b.m_130072_(pick.dest(), 256);
            }
        }

        static ChooseC2S decode(FriendlyByteBuf b) {
            UUID set = b.m_130259_(); int epoch = b.readInt(); boolean farewell = b.readBoolean(); int n = b.m_130242_();
            if (n < 0 || n > 16) throw new IllegalArgumentException("Invalid wish pick count");
            List<Pick> picks = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                String wish = b.m_130136_(256);
                int t = b.m_130242_();
                if (t < 0 || t > 16) throw new IllegalArgumentException("Invalid wish target count");
                List<UUID> targets = new ArrayList<>(t);
                for (int j = 0; j < t; j++) targets.add(b.m_130259_());
                picks.add(new Pick(wish, List.copyOf(targets), b.m_130136_(256)));
            }
            return new ChooseC2S(set, epoch, List.copyOf(picks), farewell);
        }

        static void handle(ChooseC2S message, ServerPlayer player) {
            NballsWishService.choose(player, message.set, message.epoch, message.picks, message.farewell);
        }
    }
}
