// Stand-in for the DMZCharacterSlots mod class (dmzcharacterslots 1.0.0): a player logging in without an active
// character gets a new one; the active character's snapshot is saved on logout and when the server stops.
// Switching is the host API CharacterSwitchService.switchCharacter(player, characterId).
package com.inmopx.dmzcharacterslots;

import com.inmopx.dmzcharacterslots.api.CharacterSlotApi;
import com.inmopx.dmzcharacterslots.snapshot.CharacterSwitchService;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("dmzcharacterslots")
public final class CharacterSlots {
    public CharacterSlots() {
        MinecraftForge.EVENT_BUS.addListener(CharacterSlots::login);
        MinecraftForge.EVENT_BUS.addListener(CharacterSlots::logout);
        MinecraftForge.EVENT_BUS.addListener(CharacterSlots::stopping);
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && CharacterSlotApi.get().getActiveCharacter(player).isEmpty()) {
            CharacterSlotApi.get().setActiveCharacter(player, UUID.randomUUID());
            CharacterSwitchService.saveActiveCharacter(player);
        }
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CharacterSwitchService.saveActiveCharacter(player);
    }

    private static void stopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) CharacterSwitchService.saveActiveCharacter(player);
    }
}
