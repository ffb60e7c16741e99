/*
 * Declares the wish network channel and its three messages. Request and Selection go from client
 * to server and run on the server thread, reaching NoeaRequests or NoeaCatalog only when
 * noeabosses is loaded. Catalog goes from server to client, carrying up to 256 rows of id, name
 * and description to the wish screen together with an entity id and ticket.
 */
package de.sylaria.dmzbetterballs.compat.noea;

import de.sylaria.dmzbetterballs.client.NoeaWishScreen;
import de.sylaria.dmzbetterballs.custom.MenuProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class WishNetwork {
    /**
     * Both sides must report version 4 exactly, or the connection is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("dmzbetterdragonballs", "wishes"), () -> "4", given -> "4".equals(given), given -> "4".equals(given));

    /**
     * Message ids come from registration order (0 Request, 1 Catalog, 2 Selection), so reordering
     * these calls changes the wire ids.
     */
    public static void init() {
        int id = 0;
        var server = Optional.of(NetworkDirection.PLAY_TO_SERVER);
        CHANNEL.registerMessage(id++, Request.class, Request::encode, Request::decode, Request::handle, server);
        CHANNEL.registerMessage(id++, Catalog.class, Catalog::encode, Catalog::decode,
            Catalog::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, Selection.class, Selection::encode, Selection::decode,
            Selection::handle, server);
        MenuProtocol.register();
    }

    public record Request(int entityId, int option) {
        public static void encode(Request p, FriendlyByteBuf b) { b.writeInt(p.entityId); b.writeInt(p.option); }
        public static Request decode(FriendlyByteBuf b) { return new Request(b.readInt(), b.readInt()); }
        public static void handle(Request p, Supplier<NetworkEvent.Context> c) {
            NetworkEvent.Context x = c.get();
            x.enqueueWork(() -> {
                ServerPlayer sender = x.getSender();
                // Options outside -1 to 8 are dropped before reaching execute.
                if (sender == null || p.option < -1 || p.option > 8
                    || !ModList.get().isLoaded("noeabosses")) return;
                NoeaRequests.execute(sender, p.entityId, p.option);
            });
            x.setPacketHandled(true);
        }
    }

    public record Row(String id, String name, String description) {}
    public record Catalog(int entity, UUID ticket, List<Row> rows) {
        /**
         * String limits of 128, 128 and 512 here must match the reads in decode.
         */
        static void encode(Catalog p, FriendlyByteBuf b) {
            b.writeInt(p.entity); b.m_130077_(p.ticket); b.m_130130_(p.rows.size());
            for (Row r : p.rows) { b.m_130072_(r.id, 128); b.m_130072_(r.name, 128); b.m_130072_(r.description, 512); }
        }
        static Catalog decode(FriendlyByteBuf b) {
            int id = b.readInt(); UUID ticket = b.m_130259_(); int n = b.m_130242_();
            // Rejects a negative or oversized count before allocating, so a bad packet cannot
            // request a huge list.
            if (n < 0 || n > 256) throw new IllegalArgumentException("Invalid Noea wish catalog length");
            List<Row> rows = new ArrayList<>(n);
            for (int i = 0; i < n; i++) rows.add(new Row(b.m_130136_(128), b.m_130136_(128), b.m_130136_(512)));
            return new Catalog(id, ticket, List.copyOf(rows));
        }
        static void handle(Catalog p, Supplier<NetworkEvent.Context> c) {
            NetworkEvent.Context x = c.get(); x.enqueueWork(() -> Client.receive(p)); x.setPacketHandled(true);
        }
    }

    /**
     * Reaches the screen only from inside receive, so the screen type is resolved when a catalog
     * arrives.
     */
    private static class Client {
        static void receive(Catalog p) { NoeaWishScreen.catalog(p); }
    }

    public record Selection(int entity, UUID ticket, String id) {
        static void encode(Selection p, FriendlyByteBuf b) { b.writeInt(p.entity); b.m_130077_(p.ticket); b.m_130072_(p.id, 128); }
        static Selection decode(FriendlyByteBuf b) { return new Selection(b.readInt(), b.m_130259_(), b.m_130136_(128)); }
        /**
         * The entity id, ticket and row id are passed unchecked to NoeaCatalog.choose.
         */
        static void handle(Selection p, Supplier<NetworkEvent.Context> c) {
            NetworkEvent.Context x = c.get();
            x.enqueueWork(() -> {
                ServerPlayer sender = x.getSender();
                if (sender != null && ModList.get().isLoaded("noeabosses")) {
                    NoeaCatalog.choose(sender, p.entity, p.ticket, p.id);
                }
            });
            x.setPacketHandled(true);
        }
    }
}
