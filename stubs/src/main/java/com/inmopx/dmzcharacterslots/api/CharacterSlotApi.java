// Stand-in for DMZCharacterSlots 1.0.0's public API: the player's active character, kept per world in
// <world>/dmzcharacterslots/<player>/active.dat (gzip NBT {Character: UUID}).
package com.inmopx.dmzcharacterslots.api;

import com.inmopx.dmzcharacterslots.identification.CharacterSlotPaths;
import com.inmopx.dmzcharacterslots.snapshot.SnapshotStorage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class CharacterSlotApi {
    private static final CharacterSlotApi INSTANCE = new CharacterSlotApi();
    /** Active character by active.dat path (so each world keeps its own). */
    private final Map<Path, Optional<UUID>> active = new ConcurrentHashMap<>();

    private CharacterSlotApi() {}

    public static CharacterSlotApi get() { return INSTANCE; }

    public Optional<ActiveCharacter> getActiveCharacter(ServerPlayer player) {
        Path file = CharacterSlotPaths.active(player.f_8924_, player.m_20148_());
        return active.computeIfAbsent(file, CharacterSlotApi::read).map(id -> new ActiveCharacter(player.m_20148_(), id));
    }

    /** Makes the character active and records it on disk. */
    public void setActiveCharacter(ServerPlayer player, UUID character) {
        Path file = CharacterSlotPaths.active(player.f_8924_, player.m_20148_());
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Character", character);
        try {
            SnapshotStorage.write(file, tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        active.put(file, Optional.of(character));
    }

    private static Optional<UUID> read(Path file) {
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            CompoundTag tag = SnapshotStorage.read(file);
            return tag.m_128403_("Character") ? Optional.of(tag.m_128342_("Character")) : Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
