// Stand-in for dmzultra's character-slot events.
package com.dmzultra.slots.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public final class CharacterEvent {
    private CharacterEvent() {}

    /** Posted before a player's active character slot changes. */
    public static class ProfileActivating extends Event {
        private final ServerPlayer player;
        private final int slot;

        public ProfileActivating(ServerPlayer player, int slot) { this.player = player; this.slot = slot; }

        public ServerPlayer player() { return player; }
        public int slot() { return slot; }
    }
}
