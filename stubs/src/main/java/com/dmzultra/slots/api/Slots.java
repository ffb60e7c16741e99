// Stand-in for dmzultra's character-slot API: slots on with -Ddmzultra.slots=true; active slot in PlayerPersisted.dmzultra_slots.
package com.dmzultra.slots.api;

import com.dmzultra.host.Persisted;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

public final class Slots {
    private Slots() {}

    public static boolean enabled() { return Boolean.getBoolean("dmzultra.slots"); }

    /** The active character slot, 1 when none was chosen yet. */
    public static int characterId(Player player) {
        CompoundTag slots = Persisted.peek(player, "dmzultra_slots");
        return slots.m_128441_("Active") ? slots.m_128451_("Active") : 1;
    }

    /** Switches the active character: ProfileActivating is posted before the switch. */
    public static void activate(ServerPlayer player, int slot) {
        MinecraftForge.EVENT_BUS.post(new CharacterEvent.ProfileActivating(player, slot));
        Persisted.of(player, "dmzultra_slots").m_128405_("Active", slot);
    }
}
