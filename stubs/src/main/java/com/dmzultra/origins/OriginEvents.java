// Stand-in for dmzultra's origin moment wiring: custom moments become origin cues.
package com.dmzultra.origins;

import com.dmzultra.engage.MomentBus;
import com.dmzultra.r3.combat.school.SchoolCue;
import com.dmzultra.r3.combat.school.SchoolStep;

import java.util.EnumSet;

public final class OriginEvents {
    private OriginEvents() {}

    public static void listen() {
        MomentBus.listenAlways("origins", EnumSet.of(MomentBus.Source.CUSTOM),
                moment -> OriginService.cue(moment.player(), SchoolCue.of(SchoolStep.Kind.MOMENT, moment.key(), false)));
    }
}
