// Stand-in for dmzultra's heritage trait part: resolves to the part of the player's heritage trait, if any.
package com.dmzultra.race.heritage;

import com.dmzultra.host.Persisted;
import com.dmzultra.race.parts.RaceSkillPart;

import net.minecraft.server.level.ServerPlayer;

public final class TraitPart extends RaceSkillPart {
    /** The live part for the player's trait (PlayerPersisted.dmzultra_heritage.Trait), null without one. */
    RaceSkillPart live(ServerPlayer player) {
        return Persisted.peek(player, "dmzultra_heritage").m_128461_("Trait").isEmpty() ? null : new RaceSkillPart();
    }
}
