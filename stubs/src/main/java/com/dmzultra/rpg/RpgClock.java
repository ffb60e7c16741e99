// Stand-in for dmzultra's RPG day clock (UTC epoch day), used for daily XP quotas.
package com.dmzultra.rpg;

import java.time.LocalDate;
import java.time.ZoneOffset;

public final class RpgClock {
    private RpgClock() {}

    public static long day() { return LocalDate.now(ZoneOffset.UTC).toEpochDay(); }
}
