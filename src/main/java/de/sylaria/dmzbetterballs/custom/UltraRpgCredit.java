/*
 * Quotes, evaluates and delivers RPG experience wishes. quote runs the native XP grant as a dry
 * run against a projected copy of the record. A thread-local Preview routes point awards, level-up
 * and XP-gain posts and growth modifiers through the hooks here, and any participant outside a
 * fixed set voids the quote. evaluated then redoes the level walk against the saved record to
 * build Before and After field sets. matches and patch compare and write those sets in a save tag,
 * while apply writes them to the live record and publishes the level-ups.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.api.GrowthModifier;
import com.dmzultra.potential.Potential;
import com.dmzultra.rpg.RpgApi;
import com.dmzultra.rpg.RpgClock;
import com.dmzultra.rpg.RpgEvent;
import com.dmzultra.rpg.RpgLevels;
import com.dmzultra.rpg.XpSource;
import com.dmzultra.rpg.mig.RpgMigration;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;

import de.sylaria.dmzbetterballs.compat.dmz22.NativeAttributeWishes;
import de.sylaria.dmzbetterballs.compat.dmz22.RpgPendingPoints221;
import de.sylaria.dmzbetterballs.compat.dmz22.WishStorage221;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.ASMEventHandler;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class UltraRpgCredit {
	static final String FIELD = "UltraRpgXp";
	private static final String RECORD = "dmzultra_rpg";
	private static final String PENDING = "PendingAttributePoints";
	/**
	 * Tracked keys; day and dailyXp are stored under the nested foreign compound as day and xp,
	 * which values and applyFields translate.
	 */
	private static final List<String> FIELDS = List.of("lvl", "xp", "apGranted", "over", "day", "dailyXp");
	/**
	 * Owner classes whose xp handler may run during a preview; the check in post matches each
	 * one's exact handler text.
	 */
	private static final Set<String> HANDLERS = Set.of(
			"com.dmzultra.mods.ModHooks",
			"com.dmzultra.economy.food.Meals",
			"com.dmzultra.rpg.gear.GearEffects",
			"com.dmzultra.diffplus.DiffRewards",
			"com.dmzultra.tpscale.GrowthScale");

	// Dry-run state while a native XP grant is simulated against a projected record.
	private static final class Preview {
		final ServerPlayer player;
		final CompoundTag record;
		/**
		 * Lifetime XP at construction, or zero when the record has no lvl key, so projectedCredit
		 * measures only what the preview added.
		 */
		final long initialXp;
		/**
		 * Attribute points the native code tried to award during the preview, summed here instead
		 * of applied.
		 */
		long points;
		boolean unsupported;

		Preview(ServerPlayer player, CompoundTag record) {
			this.player = player;
			this.record = record;
			this.initialXp = record.m_128441_("lvl") ? lifetime(record) : 0L;
		}
	}

	/**
	 * Set only inside quote and evaluateGrowth; while it is null every hook passes straight
	 * through to native behaviour.
	 */
	private static final ThreadLocal<Preview> active = new ThreadLocal<>();

	/**
	 * Non-null only during a preview for this same player object, letting native code work on the
	 * projected record instead of the live one.
	 */
	public static CompoundTag projection(Player player) {
		Preview preview = active.get();
		return preview != null && preview.player == player ? preview.record : null;
	}

	/**
	 * Curve total for the level plus the XP in progress plus the overflow past the cap; addExact
	 * throws on overflow instead of wrapping.
	 */
	private static long lifetime(CompoundTag record) {
		return Math.addExact(RpgApi.curve().xpTotal(record.m_128451_("lvl")), Math.addExact(record.m_128454_("xp"), record.m_128454_("over")));
	}

	public static long projectedCredit() {
		Preview preview = active.get();
		// Needs an active preview; called outside one, preview is null and this throws.
		return Math.subtractExact(lifetime(preview.record), preview.initialXp);
	}

	public static void addPoints(Resources resources, int amount) {
		Preview preview = active.get();
		if (preview == null) {
			RpgPendingPoints221.add(resources, amount);
		} else {
			// Points addressed to another player cannot be tracked, so the preview is voided,
			// though the amount is still counted.
			if (resources.getPlayer() != preview.player) preview.unsupported = true;
			preview.points = Math.addExact(preview.points, amount);
		}
	}

	public static boolean levelEvent(IEventBus bus, Event event) {
		Preview preview = active.get();
		// Level-ups for the preview player are never posted; their listeners are only inspected
		// and false is returned in place of the bus result.
		if (preview == null || !(event instanceof RpgEvent.LevelUp up) || up.player() != preview.player) return bus.post(event);
		if (!UltraRpgLevelUps.knownListeners(bus, up)) preview.unsupported = true;
		return false;
	}

	static CompoundTag live(ServerPlayer p) {
		return p.getPersistentData().m_128469_("PlayerPersisted").m_128469_(RECORD);
	}

	private static CompoundTag saved(CompoundTag player) {
		return player.m_128469_("ForgeData").m_128469_("PlayerPersisted").m_128469_(RECORD);
	}

	public static boolean post(IEventBus bus, Event event) {
		Preview preview = active.get();
		if (preview == null || !(event instanceof RpgEvent.XpGain xp) || xp.player() != preview.player) return bus.post(event);
		// Only known XP handlers run during the preview; anything else marks it unsupported.
		return bus.post(event, (listener, e) -> {
			// Priority markers pass through; a real listener runs only if it is an ASM handler
			// whose text equals one known owner's xp method, and any other listener is skipped and
			// voids the preview.
			if (!(listener instanceof EventPriority) && (listener.getClass() != ASMEventHandler.class || !HANDLERS.stream().anyMatch(owner ->
					listener.toString().equals("ASM: class " + owner + " xp(Lcom/dmzultra/rpg/RpgEvent$XpGain;)V")))) {
				preview.unsupported = true;
			} else {
				listener.invoke(e);
			}
		});
	}

	public static double growth(GrowthModifier modifier, ServerPlayer p, String source, double amount) {
		Preview preview = active.get();
		// During a preview only hidden classes nested in Potential are evaluated; any other
		// modifier voids the preview and contributes a neutral factor of 1.
		if (preview == null || preview.player != p || (modifier.getClass().isHidden() && modifier.getClass().getNestHost() == Potential.class)) return modifier.multiplier(p, source, amount);
		preview.unsupported = true;
		return 1D;
	}

	static boolean evaluateGrowth(ServerPlayer player, Runnable nativeEvaluation) {
		// Refuses nested previews and calls that fail the server's m_18695_ check.
		if (active.get() != null || !player.f_8924_.m_18695_()) return false;
		// Starts from an empty record, since only whether an unsupported participant is reached
		// matters here.
		Preview preview = new Preview(player, new CompoundTag());
		active.set(preview);
		try {
			nativeEvaluation.run();
			return !preview.unsupported;
		} finally {
			active.remove();
		}
	}

	static CompoundTag quote(ServerPlayer p, CompoundTag projected, int amount) {
		// Level must be from 1 up to one below the curve cap; a capped character has no level left
		// to gain.
		if (!p.f_8924_.m_18695_() || !UltraRpgWishes.active(p) || !RpgApi.hasRecord(p) || active.get() != null || projected.m_128451_("lvl") < 1 || projected.m_128451_("lvl") >= RpgApi.curve().cap()) return null;
		CompoundTag before = projected.m_6426_();
		Preview preview = new Preview(p, projected);
		active.set(preview);
		long credit;
		try {
			credit = RpgApi.grantXp(p, XpSource.FOREIGN, amount);
		} finally {
			active.remove();
		}
		// The returned credit must equal the lifetime growth of the projection, and the points
		// awarded in the record must equal the points intercepted.
		if (preview.unsupported || credit <= 0L || Math.subtractExact(lifetime(projected), lifetime(before)) != credit || Math.subtractExact(projected.m_128454_("apGranted"), before.m_128454_("apGranted")) != preview.points) return null;
		if (projected.m_128451_("lvl") != before.m_128451_("lvl")) {
			// Counted from the live record, so all points between live state and the projection
			// must still fit into the pending total.
			long totalPoints = Math.subtractExact(projected.m_128454_("apGranted"), live(p).m_128454_("apGranted"));
			// A level gain also needs, when stats are not stored in the player, a finished
			// migration.
			if (!validPoints(p, totalPoints) || !WishStorage221.storesStatsInPlayer() && !RpgMigration.done(p)) return null;
		}
		// The grant may only have touched the tracked fields.
		CompoundTag delta = projected.m_6426_();
		applyFields(delta, values(before));
		// An empty foreign compound created where none existed is dropped so it does not count as
		// an untracked change.
		if (!before.m_128441_("foreign") && delta.m_128469_("foreign").m_128456_()) delta.m_128473_("foreign");
		if (!delta.equals(before)) return null;
		CompoundTag result = new CompoundTag();
		result.m_128359_("Type", "rpg_xp");
		result.m_128405_("Requested", amount);
		result.m_128356_("Credit", credit);
		result.m_128359_("Mode", WishStorage221.mode());
		// Prior and Result are what evaluated later uses to check and carry over the daily quota.
		result.m_128365_("Prior", values(before));
		result.m_128365_("Result", values(projected));
		return result;
	}

	private static boolean validPoints(ServerPlayer p, long award) {
		int current = NativeAttributeWishes.pending(Rewards.stats(p));
		// Written as a subtraction so current plus award is bounded without int overflow; with 10
		// pending, awards up to Integer.MAX_VALUE minus 10 pass.
		return current >= 0 && award >= 0L && award <= Integer.MAX_VALUE - current;
	}

	/**
	 * Absent fields are omitted rather than defaulted, so comparing two value sets also compares
	 * which fields exist.
	 */
	private static CompoundTag values(CompoundTag record) {
		CompoundTag values = new CompoundTag();
		for (String key : FIELDS) {
			Tag value = switch (key) {
				case "day" -> record.m_128469_("foreign").m_128423_("day");
				case "dailyXp" -> record.m_128469_("foreign").m_128423_("xp");
				default -> record.m_128423_(key);
			};
			if (value != null) values.m_128365_(key, value.m_6426_());
		}
		return values;
	}

	private static void applyFields(CompoundTag record, CompoundTag values) {
		if (record.m_128456_()) throw new IllegalStateException("RPG character record is absent");
		for (String field : FIELDS) {
			boolean daily = field.equals("day") || field.equals("dailyXp");
			CompoundTag container = daily ? record.m_128469_("foreign") : record;
			String key = field.equals("dailyXp") ? "xp" : field;
			// A field missing from values removes the key, so the record ends with exactly the
			// given tracked fields.
			if (values.m_128441_(field)) container.m_128365_(key, values.m_128423_(field).m_6426_());
			else container.m_128473_(key);
			// The foreign container is put into the record only when it holds something, so
			// clearing both daily fields never adds an empty one.
			if (daily && !container.m_128456_()) record.m_128365_("foreign", container);
		}
	}

	/**
	 * Recomputes from the saved record rather than reusing the quoted result, so XP gained between
	 * quote and delivery is kept and the credit is added on top.
	 */
	static CompoundTag evaluated(ServerPlayer p, CompoundTag player, CompoundTag receipt, CompoundTag quote) {
		CompoundTag actual = values(saved(player));
		CompoundTag prior = quote.m_128469_("Prior");
		CompoundTag reserved = quote.m_128469_("Result");
		long credit = quote.m_128454_("Credit");
		int level = actual.m_128451_("lvl");
		if (quote.m_128441_("Mode") && !quote.m_128461_("Mode").equals(WishStorage221.mode())) throw new IllegalStateException("RPG character storage changed after reservation");
		// Unlike quote, level may equal the cap here; the loop then does not run and the whole
		// credit goes to over.
		if (credit <= 0L || level < 1 || level > RpgApi.curve().cap()) throw new IllegalStateException("Invalid native RPG recipient");
		CompoundTag target = actual.m_6426_();
		long xp = Math.addExact(actual.m_128454_("xp"), credit);
		int nextLevel = level;
		long points = 0L;
		RpgLevels.Table curve = RpgApi.curve();
		// Example: level 3, xp 50, credit 100 and an xpFor(4) of 120 give 150, which reaches level
		// 4 with 30 left and adds apAt(4). A negative apAt adds nothing, and the walk stops once
		// xpFor of the next level exceeds the remainder.
		while (nextLevel < curve.cap() && xp >= curve.xpFor(nextLevel + 1)) {
			nextLevel++;
			xp = Math.subtractExact(xp, curve.xpFor(nextLevel));
			points = Math.addExact(points, Math.max(0, curve.apAt(nextLevel)));
		}
		// At the cap, leftover XP moves into over, so lifetime totals still grow by the full
		// credit.
		if (nextLevel == curve.cap()) {
			target.m_128356_("over", Math.addExact(target.m_128454_("over"), xp));
			xp = 0L;
		}
		target.m_128405_("lvl", nextLevel);
		target.m_128356_("xp", xp);
		target.m_128356_("apGranted", Math.addExact(actual.m_128454_("apGranted"), points));
		CompoundTag result = new CompoundTag();
		if (level != nextLevel) {
			if (!validPoints(p, points) || !UltraRpgLevelUps.supported(p, nextLevel)) throw new IllegalStateException("RPG level-up participants changed after reservation");
			// With stats kept in the player save, the pending count is checked against that save
			// and written into both sets; otherwise an external plan is attached for
			// UltraRpgExternalAp.settle.
			if (WishStorage221.storesStatsInPlayer()) {
				int current = NativeAttributeWishes.pending(Rewards.stats(p));
				CompoundTag resources = UltraTpCredit.fields(player);
				if (!resources.m_128425_(PENDING, 3) || current != resources.m_128451_(PENDING)) throw new IllegalStateException("Pending RPG attribute points disagree with player save");
				actual.m_128405_(PENDING, current);
				target.m_128405_(PENDING, Math.addExact(current, Math.toIntExact(points)));
			} else {
				result.m_128365_(UltraRpgExternalAp.FIELD, UltraRpgExternalAp.plan(p, Math.toIntExact(points)));
			}
			target.m_128405_("FromLevel", level);
			target.m_128405_("AwardPoints", Math.toIntExact(points));
			// One raw apAt value per gained level, posted with each LevelUp event by publish,
			// which requires the length to equal the levels gained.
			int[] levelPoints = new int[nextLevel - level];
			for (int i = 0; i < levelPoints.length; i++) levelPoints[i] = curve.apAt(level + i + 1);
			target.m_128385_("LevelPoints", levelPoints);
		}
		// The quoted daily quota is carried over only when its day is today, and only if the saved
		// quota has not moved since the quote.
		if (reserved.m_128454_("day") == RpgClock.day()) for (String key : List.of("day", "dailyXp")) {
			if (!Objects.equals(prior.m_128423_(key), actual.m_128423_(key))) throw new IllegalStateException("FOREIGN quota changed after reservation");
			target.m_128365_(key, reserved.m_128423_(key).m_6426_());
		}
		CompoundTag oldFields = new CompoundTag();
		CompoundTag newFields = new CompoundTag();
		oldFields.m_128365_(FIELD, actual);
		newFields.m_128365_(FIELD, target);
		result.m_128365_("Before", oldFields);
		result.m_128365_("After", newFields);
		result.m_128365_("BeforeReceipt", player.m_128469_("ForgeData").m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
		result.m_128365_("Receipt", receipt.m_6426_());
		return result;
	}

	static boolean matches(CompoundTag player, CompoundTag fields) {
		CompoundTag actual = values(saved(player));
		for (String key : FIELDS) if (!Objects.equals(actual.m_128423_(key), fields.m_128423_(key))) return false;
		// Pending points are compared only when the set carries them, which happens only for level
		// gains with stats kept in the player.
		return !fields.m_128441_(PENDING) || fields.m_128423_(PENDING).equals(UltraTpCredit.fields(player).m_128423_(PENDING));
	}

	static void patch(CompoundTag player, CompoundTag fields) {
		applyFields(saved(player), fields);
		if (fields.m_128441_(PENDING)) UltraTpCredit.fields(player).m_128405_(PENDING, fields.m_128451_(PENDING));
	}

	/**
	 * Writes the points first, then the fields, and publishes level-ups only when FromLevel shows
	 * a gain.
	 */
	static void apply(ServerPlayer p, CompoundTag fields) {
		if (fields.m_128441_(PENDING)) {
			int award = fields.m_128451_("AwardPoints");
			StatsData stats = Rewards.stats(p);
			// The sum is taken as a long so the comparison with the stored pending total cannot
			// wrap.
			if (!UltraRpgLevelUps.supported(p, fields.m_128451_("lvl")) || (long)NativeAttributeWishes.pending(stats) + award != fields.m_128451_(PENDING)) throw new IllegalStateException("Native level award changed after evaluation");
			RpgPendingPoints221.add(stats.getResources(), award);
		}
		applyFields(live(p), fields);
		// Runs after the fields are written so publish sees the updated live record.
		if (fields.m_128441_("FromLevel")) UltraRpgLevelUps.publish(p, fields, live(p));
		RpgApi.sync(p);
	}

	private UltraRpgCredit() {
	}
}
