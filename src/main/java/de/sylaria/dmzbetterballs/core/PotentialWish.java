/*
 * Registers the potential upgrade as a DragonMineZ skill wish on potentialunlock with the value
 * 20. Its grant throws when Rewards.potentialWish finds potential already at 200 or more.
 */
package de.sylaria.dmzbetterballs.core;

import com.dragonminez.common.wish.wishes.SkillWish;

import net.minecraft.server.level.ServerPlayer;

public final class PotentialWish extends SkillWish {
    public PotentialWish() { super("wish.dmzbetterdragonballs.potential.name", "wish.dmzbetterdragonballs.potential.desc", "potentialunlock", 20); }
    @Override public void grant(ServerPlayer player) { if (!Rewards.potentialWish(player)) throw new IllegalStateException("Potential is already at least 200%."); }
}
