// Forge stand-in's launcher part: which logical side's work runs on the game thread, and the local player's connection.
package standin.host;

import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraftforge.fml.LogicalSide;

public final class Side {
    private static final ThreadLocal<LogicalSide> CURRENT = ThreadLocal.withInitial(() -> LogicalSide.SERVER);
    private static volatile Connection clientConnection;

    private Side() {}

    /** The side whose work is running on this thread; SERVER unless inside run(CLIENT, ..). */
    public static LogicalSide current() {
        return CURRENT.get();
    }

    /** Runs r as the given side's work, restoring the previous side afterwards. */
    public static void run(LogicalSide side, Runnable r) {
        LogicalSide previous = CURRENT.get();
        CURRENT.set(side);
        try {
            r.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    public static <T> T call(LogicalSide side, Supplier<T> s) {
        LogicalSide previous = CURRENT.get();
        CURRENT.set(side);
        try {
            return s.get();
        } finally {
            CURRENT.set(previous);
        }
    }

    /** The local player's server-side Connection (null while no client is joined); SimpleChannel.sendToServer uses it. */
    public static Connection clientConnection() {
        return clientConnection;
    }

    public static void setClientConnection(Connection connection) {
        clientConnection = connection;
    }
}
