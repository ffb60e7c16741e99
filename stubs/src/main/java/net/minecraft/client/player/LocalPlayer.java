// Stand-in for Minecraft's LocalPlayer (SRG names): the client's copy of the player; its chat goes to the host.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** displayClientMessage */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        standin.host.Game.chat(this, message);
    }

    @Override
    public void m_213846_(Component message) {
        standin.host.Game.chat(this, message);
    }
}
