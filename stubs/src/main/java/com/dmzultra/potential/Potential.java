// Stand-in for dmzultra's potential: a growth bonus of PlayerPersisted.dmzultra_potential percent (default 0).
package com.dmzultra.potential;

import com.dmzultra.api.internal.ApiGrowth;
import com.dmzultra.host.Persisted;

public final class Potential {
    private Potential() {}

    /** Registers the modifier as a lambda (so it is a hidden class nested in Potential). */
    public static void register() {
        ApiGrowth.register((player, event, value) -> 1.0D + Persisted.peek(player, "dmzultra_potential").m_128451_("Percent") / 100.0D);
    }
}
