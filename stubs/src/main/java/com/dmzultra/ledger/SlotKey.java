// Stand-in for dmzultra's ledger owner key: account (player UUID) and active character slot.
package com.dmzultra.ledger;

import com.dmzultra.slots.api.Slots;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public record SlotKey(UUID account, int slot) {
    /** Null for a player without a live connection (fake players have no ledger). */
    public static SlotKey of(ServerPlayer player) {
        if (player == null || player.f_8906_ == null) return null;
        return new SlotKey(player.m_20148_(), Slots.enabled() ? Slots.characterId(player) : 0);
    }

    /** Stable id of the character in this slot. */
    public UUID character() {
        return UUID.nameUUIDFromBytes((account + "/" + slot).getBytes(StandardCharsets.UTF_8));
    }
}
