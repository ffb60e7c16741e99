// Stand-in for DMZCharacterSlots' SnapshotStorage: reads and (atomically) writes gzip NBT snapshot files.
package com.inmopx.dmzcharacterslots.snapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class SnapshotStorage {
    private SnapshotStorage() {}

    public static CompoundTag read(Path path) throws IOException {
        return NbtIo.m_128937_(path.toFile());
    }

    public static void write(Path path, CompoundTag tag) throws IOException {
        Files.createDirectories(path.getParent());
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        NbtIo.m_128944_(tag, temp.toFile());
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
