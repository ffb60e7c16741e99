// Stand-in for DragonMineZ's HealSource: what a heal comes from.
package com.dragonminez.common.racial;

public enum HealSource { NATURAL, SKILL, ITEM, SYSTEM }
