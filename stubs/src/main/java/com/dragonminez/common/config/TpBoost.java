// Stand-in for DragonMineZ's TpBoost: a multiplier a TP source may apply; GLOBAL is the general gameplay multiplier.
package com.dragonminez.common.config;

public enum TpBoost { GLOBAL }
