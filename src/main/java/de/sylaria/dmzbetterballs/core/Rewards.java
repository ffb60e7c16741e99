/*
 * Holds the stat helpers shared by the wishes: reading DragonMineZ stats, computing a player's
 * potential percentage from the potentialunlock skill, raising it to the next step, and syncing
 * stats to the client. The NoeaReleaseCap150 persistent flag links this to Noea's release cap,
 * because once the flag is set, potential never reads below 150.
 */
package de.sylaria.dmzbetterballs.core;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class Rewards {
    public static StatsData stats(Player player) { return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(() -> new IllegalStateException("DragonMineZ stats unavailable")); }

    public static int potential(Player player) {
        return potential(stats(player).getSkills(), player.getPersistentData().m_128471_("NoeaReleaseCap150"));
    }

    public static int potential(Skills skills, boolean earnedCap) {
        // Potential is 50 plus 5 per skill level, so level 20 gives 150. A missing skill counts as
        // 50.
        Skill skill = skills.getSkill("potentialunlock"); int value = skill == null ? 50 : 50 + skill.getLevel() * 5;
        return earnedCap ? Math.max(150, value) : value;
    }

    /**
     * The steps are 150, 175 and 200. For example, 160 goes to 175, while 200 or more returns 0,
     * meaning no further step.
     */
    public static int next(int actual) { return actual < 150 ? 150 : actual < 175 ? 175 : actual < 200 ? 200 : 0; }

    public static boolean potentialWish(ServerPlayer player) {
        int target = next(potential(player));
        if (target == 0) return false;
        raisePotential(stats(player).getSkills(), target);
        // Setting the flag keeps later reads at 150 or above even if the skill level is later
        // lowered.
        player.getPersistentData().m_128379_("NoeaReleaseCap150", true);
        sync(player); return true;
    }

    public static void raisePotential(Skills skills, int target) {
        Skill skill = skills.getSkill("potentialunlock");
        // The level inverts the potential formula, so target 175 gives (175 - 50) / 5 = 25. Both
        // max level and level only rise and never lower an existing value.
        if (skill == null) { skills.registerDefaultSkill("potentialunlock", (target - 50) / 5); skill = skills.getSkill("potentialunlock"); }
        int level = (target - 50) / 5; skill.setMaxLevel(Math.max(skill.getMaxLevel(), level)); skill.setLevel(Math.max(skill.getLevel(), level));
    }

    public static void tp(ServerPlayer player, int amount) { new NativeTPWish(amount).grant(player); sync(player); }
    public static void sync(ServerPlayer player) { NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player); }
}
