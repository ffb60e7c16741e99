/*
 * Snapshots each named SavedData store, asks the server's data storage to save, then reads
 * data/<name>.dat back from the world directory and compares its data compound with the snapshot.
 * It refuses to run off the server thread and throws on the first store that does not match.
 */
package de.sylaria.dmzbetterballs.custom;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/** Saves the given provider data stores and verifies the written files. */
public final class WishProviderCheckpoint {
    /**
     * Must run on the server thread. Every store is written to disk and read back for comparison.
     */
    public static void save(MinecraftServer server, Map<String, SavedData> stores) throws IOException {
        if (!server.m_18695_()) {
            throw new IOException("Provider checkpoint outside the server thread");
        }
        // LinkedHashMap keeps the caller's order, so the reported mismatch is the first failing
        // store in that order.
        LinkedHashMap<String, CompoundTag> expected = new LinkedHashMap<>();
        for (Map.Entry<String, SavedData> entry : stores.entrySet()) {
            // Each store is serialized before it is flagged, so the comparison uses its state at
            // the moment of the call.
            expected.put(entry.getKey(), entry.getValue().m_7176_(new CompoundTag()));
            entry.getValue().m_77762_();
        }
        server.m_129783_().m_8895_().m_78151_();
        Path dir = server.m_129843_(LevelResource.f_78182_).resolve("data");
        for (Map.Entry<String, CompoundTag> entry : expected.entrySet()) {
            Path file = dir.resolve(entry.getKey() + ".dat");
            // Only the data child of the file is compared; an absent compound reads as empty and
            // fails against a non-empty snapshot.
            if (!entry.getValue().equals(NbtIo.m_128937_(file.toFile()).m_128469_("data"))) {
                throw new IOException("Unconfirmed native wish provider data: " + entry.getKey());
            }
        }
    }

    private WishProviderCheckpoint() {
    }
}
