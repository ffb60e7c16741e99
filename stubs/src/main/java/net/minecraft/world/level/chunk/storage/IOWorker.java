// Stand-in for Minecraft's IOWorker (SRG names): per-chunk gzip NBT files c.<x>.<z>.dat, written and read synchronously.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class IOWorker implements AutoCloseable {
    private final Path folder;

    public IOWorker(Path folder) {
        this.folder = folder;
    }

    /**
     * Each chunk gets a file of its own here, whereas Minecraft packs 32 by 32 chunks into one
     * region file.
     */
    private Path file(ChunkPos pos) {
        return folder.resolve("c." + pos.f_45578_ + "." + pos.f_45579_ + ".dat");
    }

    /** store: a null tag deletes the chunk's file. */
    public CompletableFuture<Void> m_63538_(ChunkPos pos, CompoundTag tag) {
        try {
            Path target = file(pos);
            if (tag == null) {
                Files.deleteIfExists(target);
            } else {
                Files.createDirectories(folder);
                Path temp = folder.resolve(target.getFileName() + ".tmp");
                NbtIo.m_128944_(tag, temp.toFile());
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** loadAsync */
    public CompletableFuture<Optional<CompoundTag>> m_156587_(ChunkPos pos) {
        try {
            Path target = file(pos);
            return CompletableFuture.completedFuture(Files.isRegularFile(target)
                    ? Optional.of(NbtIo.m_128937_(target.toFile())) : Optional.empty());
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** synchronize: every store has already reached the disk. */
    public CompletableFuture<Void> m_182498_(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }

    /** Host: the chunks that have a file. */
    public List<ChunkPos> standin$storedChunks() {
        List<ChunkPos> out = new ArrayList<>();
        if (!Files.isDirectory(folder)) return out;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "c.*.dat")) {
            for (Path p : files) {
                String[] parts = p.getFileName().toString().split("\\.");
                out.add(new ChunkPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /**
     * Empty here, whereas Minecraft's worker waits for pending writes and closes its region files.
     */
    @Override public void close() {}
}
