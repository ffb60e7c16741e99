/*
 * Moves a ki or stamina recovery wish from quote to delivery. The live current and maximum values
 * give a capped target, and evaluated records the saved and new values with both receipts for the
 * caller. apply later writes that target back to the character. evaluated first checks the player
 * save against the live state, and apply re-checks the cap and overflow rules, so a change in
 * between aborts delivery instead of crediting something different.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;

import de.sylaria.dmzbetterballs.core.Rewards;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

final class UltraResourceCredit {
	static final String STAMINA = "CurrentStamina";
	static final String KI = "CurrentEnergy";

	static float current(ServerPlayer player, boolean ki) {
		Resources resources = Rewards.stats(player).getResources();
		return ki ? resources.getCurrentEnergy() : resources.getCurrentStamina();
	}

	static float maximum(ServerPlayer player, boolean ki) {
		StatsData stats = Rewards.stats(player);
		return ki ? stats.getMaxEnergy() : stats.getMaxStamina();
	}

	static boolean canApply(ServerPlayer p, boolean ki, float target) {
		// Ki targets must also be above 1, and the resources tag must not carry a set
		// BetterKiOverflow flag; stamina only needs a finite value from 0 to the maximum. NaN
		// fails isFinite, so a target that target() rejected is never applicable.
		return Float.isFinite(target) && target >= 0F && target <= maximum(p, ki) && (!ki || target > 1F && !Rewards.stats(p).getResources().save().m_128471_("BetterKiOverflow"));
	}

	static float target(float current, float maximum, ConfiguredWish.RecoveryReward reward) {
		// The negated comparisons also turn NaN inputs into a NaN result. Example: current 40,
		// maximum 100 and an increment of 80 give min(100, 120) = 100.
		return Float.isFinite(current) && Float.isFinite(maximum) && !(current < 0F) && !(maximum <= 0F) && !(current > maximum) ?
				Math.min(maximum, current + reward.increment(maximum)) : Float.NaN;
	}

	static CompoundTag evaluated(ServerPlayer p, CompoundTag player, CompoundTag receipt, ConfiguredWish.RecoveryReward reward) {
		boolean ki = reward.resource() == ConfiguredWish.Recovery.KI;
		String field = ki ? KI : STAMINA;
		CompoundTag resources = UltraTpCredit.fields(player);
		float current = current(p, ki);
		float next = target(current, maximum(p, ki), reward);
		// The saved field must pass the tag check and equal the live value exactly, so a save that
		// no longer matches the character cannot be paid against.
		if (!resources.m_128425_(field, 5) || !canApply(p, ki, next) || resources.m_128457_(field) != current) throw new IllegalStateException("Native resource does not match the paid character state: " + field);
		CompoundTag oldFields = new CompoundTag();
		CompoundTag newFields = new CompoundTag();
		oldFields.m_128350_(field, current);
		newFields.m_128350_(field, next);
		CompoundTag result = new CompoundTag();
		result.m_128365_("Before", oldFields);
		result.m_128365_("After", newFields);
		result.m_128365_("BeforeReceipt", player.m_128469_("ForgeData").m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
		result.m_128365_("Receipt", receipt.m_6426_());
		return result;
	}

	static void apply(ServerPlayer p, String field, float paid) {
		Resources resources = Rewards.stats(p).getResources();
		boolean ki = field.equals(KI);
		if (!canApply(p, ki, paid)) throw new IllegalStateException("Native resource cap or overflow changed: " + field);
		if (ki) resources.setCurrentEnergy(paid);
		else resources.setCurrentStamina(paid);
		// Reads the value back after setting it to catch the native setter changing it; sync only
		// runs on an exact match.
		if (current(p, ki) != paid) throw new IllegalStateException("Native resource was capped during wish delivery: " + field);
		Rewards.sync(p);
	}

	private UltraResourceCredit() {
	}
}
