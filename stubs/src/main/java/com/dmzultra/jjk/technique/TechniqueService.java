// Stand-in for dmzultra's cursed techniques: the held technique id in PlayerPersisted.dmzultra_jjk.Technique.
package com.dmzultra.jjk.technique;

import com.dmzultra.host.Persisted;

import net.minecraft.server.level.ServerPlayer;

public final class TechniqueService {
    private TechniqueService() {}

    public static boolean holds(ServerPlayer player, String technique) {
        return technique.equals(Persisted.peek(player, "dmzultra_jjk").m_128461_("Technique"));
    }
}
