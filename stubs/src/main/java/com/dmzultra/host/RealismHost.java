// Stand-in for dmzultra's realism host interface: which realism provider is active.
package com.dmzultra.host;

public interface RealismHost {
    boolean enabled();

    /** No realism provider present. */
    enum Absent implements RealismHost {
        INSTANCE;

        @Override public boolean enabled() { return false; }
    }
}
