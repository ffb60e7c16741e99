// Stand-in for Minecraft's TicketType (SRG names): a named chunk-ticket kind.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    /** create(name, comparator, lifespan) */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        // Neither comparator nor lifespan is used, so tickets never expire here, unlike in
        // Minecraft.
        return new TicketType<>(name, comparator, lifespan);
    }

    @Override public String toString() { return name; }
}
