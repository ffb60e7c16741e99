// Stand-in for dmzultra's school moment wiring: TP and custom moments become school cues.
package com.dmzultra.r3.combat.school;

import com.dmzultra.engage.MomentBus;

import java.util.EnumSet;

public final class SchoolEvents {
    private SchoolEvents() {}

    public static void listen() {
        MomentBus.listenAlways("school", EnumSet.of(MomentBus.Source.TP_GAINED, MomentBus.Source.CUSTOM),
                moment -> SchoolService.cue(moment.player(), SchoolCue.of(SchoolStep.Kind.MOMENT, moment.key(), false)));
    }
}
