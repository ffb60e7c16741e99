// Stand-in for Minecraft's ServerChunkCache (SRG names): all chunks count as loaded; tickets are only recorded.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    /** Host: the region tickets added so far (type, chunk, radius, value). */
    public final List<Object[]> standin$tickets = new ArrayList<>();

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        standin$tickets.add(new Object[] {type, pos, radius, value});
    }
}
