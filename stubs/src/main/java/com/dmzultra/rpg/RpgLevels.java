// Stand-in for dmzultra's RPG level curve: XP per level, level cap and attribute points per level.
package com.dmzultra.rpg;

public final class RpgLevels {
    public static final Table DEFAULT = new Table(50);

    private RpgLevels() {}

    public static final class Table {
        private final int cap;

        Table(int cap) { this.cap = cap; }

        public int cap() { return cap; }

        /** XP needed to go from level-1 to level (level 2 needs 100, level 3 needs 200, ...). */
        public long xpFor(int level) { return level <= 1 ? 0L : 100L * (level - 1); }

        /** XP to reach level from level 1 (the sum of xpFor(2..level)). */
        public long xpTotal(int level) { return level <= 1 ? 0L : 50L * (long) level * (level - 1); }

        /** Attribute points for reaching level: 2, and 5 every tenth level. */
        public int apAt(int level) { return level <= 1 ? 0 : level % 10 == 0 ? 5 : 2; }
    }
}
