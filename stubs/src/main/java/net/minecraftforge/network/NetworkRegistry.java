// Stand-in for Forge's NetworkRegistry: creates the named loopback channels.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<String, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // Both ends of the loopback run this same code, so each side sees the other's version.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version))
            throw new IllegalStateException("Channel " + name + " refuses its own version " + version);
        SimpleChannel channel = new SimpleChannel(name.toString(), version);
        if (CHANNELS.putIfAbsent(name.toString(), channel) != null)
            throw new IllegalArgumentException("Network channel " + name + " already registered");
        org.slf4j.LoggerFactory.getLogger("FML").info("Registered network channel {} version {}", name, version);
        return channel;
    }

    /** Host: the channel registered under that name, or null. */
    public static SimpleChannel standin$channel(String name) {
        return CHANNELS.get(name);
    }
}
