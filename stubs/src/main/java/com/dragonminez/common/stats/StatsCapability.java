// Stand-in for DragonMineZ's StatsCapability: the key of the player stats capability.
package com.dragonminez.common.stats;

public final class StatsCapability {
    public static final String KEY = "minecraft:dragonminez";
    public static final StatsCapability INSTANCE = new StatsCapability();

    private StatsCapability() {}
}
