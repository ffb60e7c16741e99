// Stand-in for DragonMineZ's JSON storage backend: one text file per player (SNBT text) under the world folder.
package com.dragonminez.server.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;

import org.slf4j.LoggerFactory;

public class JsonDataStorage implements IDataStorage {
    private final Path directory;

    public JsonDataStorage(Path directory) { this.directory = directory; }

    private Path file(UUID playerId) { return directory.resolve(playerId + ".json"); }

    @Override
    public boolean saveData(UUID playerId, String playerName, CompoundTag data) {
        try {
            Files.createDirectories(directory);
            Path temporary = directory.resolve(playerId + ".json.tmp");
            Files.writeString(temporary, NbtUtils.m_178063_(data), StandardCharsets.UTF_8);
            Files.move(temporary, file(playerId), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException error) {
            LoggerFactory.getLogger("DragonMineZ").error("Could not save DMZ data of {}", playerName, error);
            return false;
        }
    }

    @Override
    public CompoundTag loadData(UUID playerId) {
        Path file = file(playerId);
        if (Files.notExists(file)) return null;
        try {
            return TagParser.m_129359_(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException("Unreadable DMZ data " + file, error);
        }
    }

    @Override
    public String getName() { return "JSON"; }
}
