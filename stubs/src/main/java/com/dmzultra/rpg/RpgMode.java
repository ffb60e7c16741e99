// Stand-in for dmzultra's RPG mode switch: on with -Ddmzultra.rpg=true.
package com.dmzultra.rpg;

import net.minecraft.world.entity.player.Player;

public final class RpgMode {
    private RpgMode() {}

    public static boolean on() { return Boolean.getBoolean("dmzultra.rpg"); }

    /** Players only, while the mode is on. */
    public static boolean on(Player player) { return player != null && on(); }
}
