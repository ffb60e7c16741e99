// Stand-in for DMZCharacterSlots' CharacterSwitchService: saves the active character's snapshot (synchronously) and
// switches characters.
// Host API: switchCharacter(player, characterId) saves the current character, makes the other one active and restores
// its snapshot; a character never played starts blank (empty inventory, no XP, full health, empty ForgeData, every
// capability loaded from an empty tag).
package com.inmopx.dmzcharacterslots.snapshot;

import com.inmopx.dmzcharacterslots.api.CharacterSlotApi;
import com.inmopx.dmzcharacterslots.identification.CharacterSlotPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class CharacterSwitchService {
    private CharacterSwitchService() {}

    /** Writes the live player as the active character's snapshot; nothing without an active character. */
    public static void saveActiveCharacter(ServerPlayer player) {
        CharacterSlotApi.get().getActiveCharacter(player).ifPresent(active -> {
            try {
                SnapshotStorage.write(CharacterSlotPaths.characterState(player.f_8924_, player.m_20148_(), active.characterId),
                        player.m_20240_(new CompoundTag()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public static void switchCharacter(ServerPlayer player, UUID character) throws IOException {
        saveActiveCharacter(player);
        Path file = CharacterSlotPaths.characterState(player.f_8924_, player.m_20148_(), character);
        CompoundTag snapshot;
        if (Files.isRegularFile(file)) {
            snapshot = SnapshotStorage.read(file);
        } else {
            snapshot = new CompoundTag();
            CompoundTag caps = new CompoundTag();
            for (String key : player.m_20240_(new CompoundTag()).m_128469_("ForgeCaps").m_128431_()) caps.m_128365_(key, new CompoundTag());
            snapshot.m_128365_("ForgeCaps", caps);
        }
        CharacterSlotApi.get().setActiveCharacter(player, character);
        PlayerSnapshotService.restore(player, snapshot);
        saveActiveCharacter(player);
    }
}
