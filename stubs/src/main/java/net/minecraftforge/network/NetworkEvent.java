// Stand-in for Forge's NetworkEvent: holds the Context handed to a message handler.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

import standin.host.Game;
import standin.host.Side;

public final class NetworkEvent {
    private NetworkEvent() {}

    public static final class Context {
        private final Connection netHandler;
        private final NetworkDirection direction;
        private final int index;
        private boolean packetHandled;

        private Context(Connection netHandler, NetworkDirection direction, int index) {
            this.netHandler = netHandler;
            this.direction = direction;
            this.index = index;
        }

        /** Stand-in side: the context a loopback delivery hands to a handler. */
        public static Context of(Connection connection, NetworkDirection direction, int index) {
            return new Context(connection, direction, index);
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public Connection getNetworkManager() {
            return netHandler;
        }

        /** The sending player for a packet to the server, else null. */
        public ServerPlayer getSender() {
            if (direction != NetworkDirection.PLAY_TO_SERVER || netHandler == null) return null;
            return netHandler.m_129538_() instanceof ServerGamePacketListenerImpl listener ? listener.f_9743_ : null;
        }

        /** Queues the work on the receiving side's thread queue; the future completes once it ran. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            var side = direction.getReceptionSide();
            Runnable task = () -> {
                try {
                    // Side.run makes EffectiveSide.get report the reception side while the work
                    // runs.
                    Side.run(side, work);
                    done.complete(null);
                } catch (Game.Halted halted) {
                    throw halted;
                } catch (Throwable t) {
                    LoggerFactory.getLogger("Network").error("Enqueued work of a {} packet (index {}) failed", direction, index, t);
                    done.completeExceptionally(t);
                }
            };
            if (side.isServer()) {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server == null) throw new IllegalStateException("No server running to receive a packet");
                server.execute(task);
            } else {
                Minecraft.m_91087_().execute(task);
            }
            return done;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
