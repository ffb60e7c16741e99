// Stand-in for Forge's PacketDistributor: where a channel message goes (the server, one player's client, all clients).
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) {
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(direction, this == PLAYER ? () -> (ServerPlayer) input.get() : null);
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, null);
    }

    /** A direction and, for PLAYER, the receiving player (null for every connected client or the server). */
    public record PacketTarget(NetworkDirection direction, Supplier<ServerPlayer> player) {}
}
