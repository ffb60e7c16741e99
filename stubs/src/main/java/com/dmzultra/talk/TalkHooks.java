// Stand-in for dmzultra's dialogue wiring: custom moments send their lines to the player.
package com.dmzultra.talk;

import com.dmzultra.engage.MomentBus;

import java.util.EnumSet;

import net.minecraft.network.chat.Component;

public final class TalkHooks {
    private TalkHooks() {}

    public static void listen() {
        MomentBus.listenAlways("talk", EnumSet.of(MomentBus.Source.CUSTOM), moment -> {
            for (String line : TalkLibrary.onMoment(moment.key())) moment.player().m_213846_(Component.m_237115_(line));
        });
    }
}
