// Stand-in for Forge's SimpleChannel: indexed messages really encoded into a FriendlyByteBuf and decoded on the loopback's other side.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.host.Side;

public class SimpleChannel {
    private static final Logger LOG = LoggerFactory.getLogger("Network");

    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final String name;
    private final String version;
    private final Map<Integer, Codec<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                    Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range on " + name + ": " + index);
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        if (byIndex.putIfAbsent(index, codec) != null)
            throw new IllegalArgumentException("Duplicate message index " + index + " on channel " + name);
        byType.put(messageType, codec);
    }

    /** Client side: delivers the message to the server over the local player's connection. */
    public <M> void sendToServer(M message) {
        FriendlyByteBuf buf = encode(message, NetworkDirection.PLAY_TO_SERVER);
        Connection connection = Side.clientConnection();
        if (connection == null) {
            LOG.warn("Dropped {} on {}: no client connected", message.getClass().getName(), name);
            return;
        }
        deliver(buf, NetworkDirection.PLAY_TO_SERVER, connection);
    }

    /** Host: the client sends raw bytes (the message index first) to the server, as a modified client would. */
    public void standin$sendRaw(byte[] bytes) {
        Connection connection = Side.clientConnection();
        if (connection == null) throw new IllegalStateException("No client connected");
        deliver(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)), NetworkDirection.PLAY_TO_SERVER, connection);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.direction() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        FriendlyByteBuf buf = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        Connection client = Side.clientConnection();
        // Only PLAYER targets carry a player; ALL and noArg targets have none, so they reach the
        // single local client whenever one is connected.
        ServerPlayer player = target.player() == null ? null : target.player().get();
        // Only the local player has a client; messages to other (fake) players go nowhere.
        if (client == null || player != null && (player.f_8906_ == null || player.f_8906_ != client.m_129538_())) {
            LOG.debug("Dropped {} on {}: its player has no client", message.getClass().getName(), name);
            return;
        }
        deliver(buf, NetworkDirection.PLAY_TO_CLIENT, client);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message, NetworkDirection direction) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(codec.index());
        codec.encoder().accept(message, buf);
        return buf;
    }

    private void deliver(FriendlyByteBuf buf, NetworkDirection direction, Connection connection) {
        LogicalSide side = direction.getReceptionSide();
        // Failures from decoding, the handler, an unknown index or a wrong direction are caught
        // and logged on the receiving side, so they never propagate back into the sending call.
        Side.run(side, () -> {
            int index = -1;
            try {
                index = buf.m_130242_();
                Codec<?> codec = byIndex.get(index);
                if (codec == null) throw new IllegalStateException("Unknown message index " + index);
                if (codec.direction().isPresent() && codec.direction().get() != direction)
                    throw new IllegalStateException("Message " + codec.type().getName() + " may not travel " + direction);
                handle(codec, buf, NetworkEvent.Context.of(connection, direction, index));
            } catch (RuntimeException e) {
                LOG.error("Channel {} failed to receive message index {} ({})", name, index, direction, e);
            }
        });
    }

    private static <M> void handle(Codec<M> codec, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M message = codec.decoder().apply(buf);
        codec.handler().accept(message, () -> context);
    }
}
