// Stand-in for dmzultra's combat-school trial: ordered steps, the belt it awards and what it unlocks.
package com.dmzultra.r3.combat.school;

import java.util.List;

public record SchoolTrial(String id, Belt belt, String unlocks, List<SchoolStep> steps) {
    public record Belt(String id) {}
}
