// Stand-in for DragonMineZ's RacialAbility: a race's hooks, neutral by default.
package com.dragonminez.common.racial;

public abstract class RacialAbility {
    public double modifyMasteryGain(RacialContext context, double gain) { return gain; }
}
