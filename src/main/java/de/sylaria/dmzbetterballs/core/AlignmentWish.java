/*
 * Defines DragonMineZ command wishes that set a player's alignment to one of three fixed targets,
 * 100, 50 or 0. The static allowed and apply methods hold the checks and the stat change, and both
 * the wish's grant and the Noea packet path call them.
 */
package de.sylaria.dmzbetterballs.core;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.wish.wishes.CommandWish;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class AlignmentWish extends CommandWish {
    public static final String PREFIX = "wish.dmzbetterdragonballs.alignment.";
    private transient final int target;
    public AlignmentWish(int target) { super(key(target) + ".name", key(target) + ".desc"); this.target = target; }
    public static String key(int target) {
        // Only 100, 50 and 0 map to a key (good, neutral, evil). Any other value throws, so the
        // constructor rejects it too.
        String state = switch (target) { case 100 -> "good"; case 50 -> "neutral"; case 0 -> "evil"; default -> throw new IllegalArgumentException("Invalid alignment target"); };
        return PREFIX + state;
    }
    public static boolean ours(String name) { return name.equals(key(100) + ".name") || name.equals(key(50) + ".name") || name.equals(key(0) + ".name"); }
    public boolean allowed(ServerPlayer player) { return allowed(player, target); }
    public static boolean allowed(ServerPlayer player, int target) {
        StatsData data = Rewards.stats(player);
        // The unchanged test comes first, so a majin player asking for their current value is told
        // "unchanged". Being majin blocks every target except 0.
        String reason = data.getResources().getAlignment() == target ? "unchanged" : target != 0 && data.getEffects().hasEffect("majin") ? "majin" : null;
        if (reason != null) { player.m_213846_(Component.m_237115_(PREFIX + reason)); return false; }
        return true;
    }
    public static boolean apply(ServerPlayer player, int target) {
        if (!allowed(player, target)) return false;
        // Stores the new alignment and syncs stats to the client before sending the success
        // message.
        Rewards.stats(player).getResources().setAlignment(target); Rewards.sync(player);
        player.m_213846_(Component.m_237110_(PREFIX + "success", Component.m_237115_(key(target) + ".name"))); return true;
    }
    @Override public void grant(ServerPlayer player) { apply(player, target); }
}
