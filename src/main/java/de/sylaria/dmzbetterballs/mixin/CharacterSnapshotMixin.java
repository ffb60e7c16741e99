/*
 * Keeps one persistent-data marker on a player in step with the snapshot being restored by the
 * character-slot mod. Before restore runs, AlignmentSessions is told the profile is changing and
 * the marker is synced; after restore returns it is synced again, so anything the restore itself
 * wrote under that key is replaced by the snapshot's own value.
 */
package de.sylaria.dmzbetterballs.mixin;

import de.sylaria.dmzbetterballs.core.AlignmentSessions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Preserves the account marker across DMZCharacterSlots snapshot restores. */
@Pseudo
@Mixin(targets = "com.inmopx.dmzcharacterslots.snapshot.PlayerSnapshotService", remap = false)
public abstract class CharacterSnapshotMixin {
    @Inject(method = "restore", at = @At("HEAD"), require = 1)
    private static void before(ServerPlayer player, CompoundTag snapshot, CallbackInfo ci) {
        AlignmentSessions.profileChanging(player);
        restoreMarker(player, snapshot);
    }

    @Inject(method = "restore", at = @At("RETURN"), require = 1)
    private static void after(ServerPlayer player, CompoundTag snapshot, CallbackInfo ci) {
        restoreMarker(player, snapshot);
    }

    /**
     * If the snapshot's ForgeData holds the key, its value is put on the player; otherwise the key
     * is removed, so a slot saved without the marker never inherits one.
     */
    private static void restoreMarker(ServerPlayer player, CompoundTag snapshot) {
        String key = "NoeaReleaseCap150";
        CompoundTag saved = snapshot.m_128469_("ForgeData");
        if (saved.m_128441_(key)) player.getPersistentData().m_128365_(key, saved.m_128423_(key).m_6426_());
        else player.getPersistentData().m_128473_(key);
    }
}
