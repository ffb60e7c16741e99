// Stand-in for dmzultra's origin storyline run: an origin id with its own school run.
package com.dmzultra.origins;

import com.dmzultra.r3.combat.school.SchoolRun;

public final class OriginRun {
    private final String origin;
    private final SchoolRun school;

    OriginRun(String origin, SchoolRun school) { this.origin = origin; this.school = school; }

    public String origin() { return origin; }

    SchoolRun school() { return school; }
}
