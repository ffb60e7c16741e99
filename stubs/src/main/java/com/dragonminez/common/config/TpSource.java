// Stand-in for DragonMineZ's TpSource: where a TP gain comes from, each with its own boost list.
package com.dragonminez.common.config;

public enum TpSource { STORY, COMBAT, TRAINING }
