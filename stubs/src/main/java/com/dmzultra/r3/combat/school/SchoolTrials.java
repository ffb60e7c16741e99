// Stand-in for dmzultra's trial catalogue.
package com.dmzultra.r3.combat.school;

import java.util.List;
import java.util.Map;

public final class SchoolTrials {
    private static final SchoolStep TP = new SchoolStep(SchoolStep.Kind.MOMENT, "tp_gained");
    private static final Map<String, SchoolTrial> TRIALS = Map.of(
            "white_focus", new SchoolTrial("white_focus", new SchoolTrial.Belt("white"), "step_vanish", List.of(TP, TP, TP)),
            "yellow_drill", new SchoolTrial("yellow_drill", new SchoolTrial.Belt("yellow"), "", List.of(TP, TP, TP, TP, TP)));

    private SchoolTrials() {}

    public static SchoolTrial byId(String id) { return id == null ? null : TRIALS.get(id); }
}
