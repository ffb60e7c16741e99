// Stand-in for Forge's EffectiveSide: the logical side whose work is running (set by the host's standin.host.Side).
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

import standin.host.Side;

public final class EffectiveSide {
    private EffectiveSide() {}

    public static LogicalSide get() {
        return Side.current();
    }
}
