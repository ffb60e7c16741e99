// Stand-in for dmzultra's realism service (singleton realism host).
package com.dmzultra.progression.realism;

import com.dmzultra.host.RealismHost;

public final class RealismService implements RealismHost {
    public static final RealismService INSTANCE = new RealismService();

    private RealismService() {}

    @Override public boolean enabled() { return Boolean.getBoolean("dmzultra.realism"); }
}
