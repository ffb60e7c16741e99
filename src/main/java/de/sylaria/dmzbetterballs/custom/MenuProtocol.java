/*
 * Defines four wish-menu messages and registers them on the shared wish channel. Open and Confirm
 * travel from client to server, and Begin and Ready travel from server to client. Each record
 * writes its fields in the same order its decode reads them, so a new field has to be added to
 * both sides together. Open, Begin and Ready are queued onto the game thread before they take
 * effect, while Confirm binds its ticket to the native wish packet and hands that packet the
 * unchanged context.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.network.C2S.GrantWishC2S;

import de.sylaria.dmzbetterballs.client.WishConfirmationScreen;
import de.sylaria.dmzbetterballs.compat.noea.WishNetwork;
import de.sylaria.dmzbetterballs.mixin.DmzGeneration;

import io.netty.handler.codec.DecoderException;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;

public final class MenuProtocol {
    public record Begin(UUID summon, UUID generation) {
        void encode(FriendlyByteBuf b) {
            b.m_130077_(summon);
            b.m_130077_(generation);
        }

        static Begin decode(FriendlyByteBuf b) {
            return new Begin(b.m_130259_(), b.m_130259_());
        }
    }

    public record Open(
            UUID screen,
            UUID summon,
            UUID generation,
            String rows,
            int limit
    ) {
        void encode(FriendlyByteBuf b) {
            b.m_130077_(screen);
            b.m_130077_(summon);
            b.m_130077_(generation);
            // The same 64 is passed to the matching read in decode, and changing only one side
            // would desynchronise the stream.
            b.m_130072_(rows, 64);
            b.m_130130_(limit);
        }

        static Open decode(FriendlyByteBuf b) {
            return new Open(
                    b.m_130259_(),
                    b.m_130259_(),
                    b.m_130259_(),
                    b.m_130136_(64),
                    b.m_130242_()
            );
        }
    }

    public record Ready(UUID screen, UUID ticket, boolean bound) {
        void encode(FriendlyByteBuf b) {
            b.m_130077_(screen);
            b.m_130077_(ticket);
            b.writeBoolean(bound);
        }

        static Ready decode(FriendlyByteBuf b) {
            return new Ready(b.m_130259_(), b.m_130259_(), b.readBoolean());
        }
    }

    public record Confirm(UUID ticket, GrantWishC2S nativeChoice) {
        void encode(FriendlyByteBuf b) {
            b.m_130077_(ticket);
            GrantWishC2S.encode(nativeChoice, b);
        }

        static Confirm decode(FriendlyByteBuf b, boolean modern) {
            return new Confirm(b.m_130259_(), decodeChoice(b, modern));
        }
    }

    public static void register() {
        var channel = WishNetwork.CHANNEL;
        var server = Optional.of(NetworkDirection.PLAY_TO_SERVER);
        // Ids 3, 6, 4 and 5 are the discriminators on the shared channel and must not collide with
        // other registrations on it.
        channel.registerMessage(3, Open.class, Open::encode, Open::decode,
                (p, context) -> {
                    var ctx = context.get();
                    ctx.enqueueWork(() -> {
                        var player = ctx.getSender();
                        // A packet with no sending player is dropped silently, but it is still
                        // marked handled below.
                        if (player != null) MenuConfirmations.identify(player, p);
                    });
                    ctx.setPacketHandled(true);
                }, server);
        channel.registerMessage(6, Begin.class, Begin::encode, Begin::decode,
                (p, context) -> {
                    var ctx = context.get();
                    ctx.enqueueWork(() -> WishConfirmationScreen.begin(p));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(4, Ready.class, Ready::encode, Ready::decode,
                (p, context) -> {
                    var ctx = context.get();
                    ctx.enqueueWork(() -> WishConfirmationScreen.ready(p));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(5, Confirm.class, Confirm::encode,
                b -> Confirm.decode(b, DmzGeneration.modern()),
                (p, context) -> {
                    ((MenuConfirmations.BoundPacket) p.nativeChoice).betterballs$bind(p.ticket);
                    p.nativeChoice.handle(context);
                }, server);
    }

    private static GrantWishC2S decodeChoice(
            FriendlyByteBuf buffer,
            boolean modern
    ) {
        // In the legacy layout the payload is inspected first and then rewound, so
        // GrantWishC2S.decode still reads it from the starting index.
        if (!modern) {
            int position = buffer.readerIndex();
            buffer.m_130277_();
            int count = buffer.m_130242_();
            // The count must be from 1 to 64, with exactly four remaining bytes per entry, so 3
            // entries need 12 bytes and nothing may trail them. The range test runs first, so
            // count * 4 is only computed for small counts.
            if (count < 1 || count > 64
                    || buffer.readableBytes() != count * 4) {
                throw new DecoderException(
                        "Invalid legacy wish selection length"
                );
            }
            buffer.readerIndex(position);
        }
        return GrantWishC2S.decode(buffer);
    }

    private MenuProtocol() {}
}
