/*
 * Carries attribute points from an RPG wish level-up when the backend keeps them outside the
 * player save. plan records the storage mode, the resources' current receipt and the pending count
 * before and after. settle later checks mode, owner and profile, adds the difference once, stamps
 * the target receipt and flushes a native write that must contain both. A journal line is appended
 * after a successful flush.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;

import de.sylaria.dmzbetterballs.compat.dmz22.NativeAttributeWishes;
import de.sylaria.dmzbetterballs.compat.dmz22.RpgPendingPoints221;
import de.sylaria.dmzbetterballs.compat.dmz22.WishStorage221;
import de.sylaria.dmzbetterballs.compat.dmz22.WishStorageWrite221;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

final class UltraRpgExternalAp {
	static final String FIELD = "ExternalRpgAp";
	private static final String MARK = "BetterDragonBallsRpgLevelReceipt";

	static CompoundTag plan(ServerPlayer player, int points) {
		StatsData stats = Rewards.stats(player);
		Resources resource = stats.getResources();
		CompoundTag plan = new CompoundTag();
		plan.m_128359_("Mode", WishStorage221.mode());
		// The Resources object must also implement RpgApReceipt; its current receipt identifies
		// the revision this plan was made against.
		plan.m_128365_("Prior", ((RpgApReceipt)resource).bdb$rpgApReceipt());
		int before = NativeAttributeWishes.pending(stats);
		plan.m_128405_("From", before);
		plan.m_128405_("To", Math.addExact(before, points));
		return plan;
	}

	static void settle(ServerPlayer player, CompoundTag outcome) throws IOException {
		CompoundTag plan = outcome.m_128469_(FIELD);
		// An empty plan means no level was gained, so there is nothing to settle.
		if (plan.m_128456_()) return;
		CompoundTag target = outcome.m_128469_("Receipt");
		String mode = WishStorage221.mode();
		// Any change of storage mode, a switch to player storage, a pending load, a different
		// owner or a different profile since the plan aborts before points are touched.
		if (!mode.equals(plan.m_128461_("Mode")) || WishStorage221.storesStatsInPlayer() || RpgPendingPoints221.loadPending(player) || !player.m_20148_().equals(target.m_128342_("Owner")) || !target.m_128461_("Profile").equals(WishMenuBinding.profile(player))) throw new IOException("RPG AP storage or character changed");
		StatsData stats = Rewards.stats(player);
		Resources resources = stats.getResources();
		RpgApReceipt receipt = (RpgApReceipt)resources;
		// A receipt already equal to the target means the credit was applied before.
		if (!target.equals(receipt.bdb$rpgApReceipt())) {
			// The receipt and pending count must still match the plan so the points land on
			// exactly the evaluated revision.
			if (!receipt.bdb$rpgApReceipt().equals(plan.m_128423_("Prior")) || NativeAttributeWishes.pending(stats) != plan.m_128451_("From")) throw new IOException("External RPG AP differs from its evaluated revision");
			int amount = Math.subtractExact(plan.m_128451_("To"), plan.m_128451_("From"));
			if (amount < 0) throw new IOException("Invalid RPG AP credit");
			RpgPendingPoints221.add(resources, amount);
			receipt.bdb$rpgApReceipt(target);
		}
		int current = NativeAttributeWishes.pending(stats);
		WishStorageWrite221.flush(player, null, snapshot -> {
			CompoundTag saved = snapshot.m_128469_("Resources");
			// The write counts only if the snapshot carries the target receipt and the pending
			// count read just before the flush.
			if (!target.equals(saved.m_128423_(MARK)) || saved.m_128451_("PendingAttributePoints") != current) throw new IllegalStateException("RPG AP and action revision missing from native write");
		}, snapshot -> WishBackendSnapshot.expected(mode, snapshot));
		WishJournal.current().append("ULTRA_RPG_AP_SAVED action=" + target.m_128451_("Action") + " mode=" + mode);
	}

	private UltraRpgExternalAp() {
	}
}
