/*
 * Manages a two-step grant of the custom wishes offered by one space-ball provider. `opened`
 * caches, per player, a snapshot of the summon, epoch, profile, offered ids and the provider's
 * definition hashes, plus a map from offers to wish ids. `prepare` checks eligibility, item room
 * and pricing, then stores a thread-local `Selection`. `grantSelected` must then run on the same
 * thread with the same player, id, index and epoch; it re-checks the snapshot, reserves a journal
 * and claim, and stores a thread-local `Receipt`. `end` closes that journal and settles the claim,
 * while `fee` sends cooldown fee queries to the active claim.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.ledger.RunId;
import com.dmzultra.space.balls.BallData;
import com.dmzultra.space.balls.WishService;

import de.sylaria.dmzrealtime.core.BallSet;
import de.sylaria.dmzrealtime.core.CooldownData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import org.slf4j.LoggerFactory;

public final class UltraSpaceGrants {

    /**
     * Key for the provider's wish definitions; it also scopes the reservation, names the claim and
     * appears in the journal description.
     */
    public static final String PROVIDER = "dmzultra:space_super_shenron";

    /**
     * Record equality compares every component, so comparing two snapshots catches a change of
     * summon, epoch, profile, offered ids or any definition hash.
     */
    private record Menu(UUID summon, int epoch, String profile, List<String> ids, List<String> definitions) {}

    /**
     * Both maps are keyed weakly by the player object and are cleared together by `invalidate`.
     */
    private static final Map<ServerPlayer, Menu> menus = new WeakHashMap<>();
    private static final Map<ServerPlayer, Map<String, String>> offeredIds = new WeakHashMap<>();

    /**
     * Returns null when no shenron is present, the player is not its summoner, or no profile is
     * bound. A disabled entry contributes "disabled:" plus its id, so toggling an entry also
     * changes the snapshot. For example, enabled `a` with hash `h1` and disabled `b` give the
     * definition list `[h1, "disabled:b"]`.
     */
    private static Menu snapshot(final ServerPlayer p, final List<String> ids) {
        final BallData data = BallData.get(p.f_8924_);
        final String profile = WishMenuBinding.profile(p);
        if (data.shenron() == null || !p.m_20148_().equals(data.summoner()) || profile == null)
            return null;
        return new Menu(data.shenron(), data.epoch(), profile, List.copyOf(ids),
            WishDefinitions.forProvider(PROVIDER).stream()
                .map(entry -> entry.wish() == null
                    ? "disabled:" + entry.id() : entry.wish().definitionHash).toList());
    }

    public static void opened(final ServerPlayer p, final List<String> ids,
                              final Map<String, String> offers) {
        // The menu may be stored as null when `snapshot` fails; `prepare` then stores no
        // `Selection`, so a later `grantSelected` returns null.
        menus.put(p, snapshot(p, ids));
        offeredIds.put(p, Map.copyOf(offers));
    }

    public static void invalidate(final ServerPlayer p) {
        menus.remove(p); offeredIds.remove(p);
    }

    /**
     * A known offer maps to its id and removes the whole offer map, so a second lookup falls
     * through to the checks below. An unknown offer is returned as is unless it equals a custom
     * wish id, which yields "!". For example, an unoffered custom id `x` gives "!", while a native
     * id passes through.
     */
    public static String choice(final ServerPlayer p, final String offer) {
        final Map<String, String> ids = offeredIds.get(p);
        if (ids != null && ids.containsKey(offer)) {
            offeredIds.remove(p);
            return ids.get(offer);
        }
        // A custom wish id that was not offered in the open menu is turned into an invalid pick
        final boolean custom = WishDefinitions.forProvider(PROVIDER).stream()
            .anyMatch(entry -> entry.id().equals(offer));
        return custom ? "!" : offer;
    }

    /**
     * Returns false only to reject the pick. Without a cached menu, or for an id that is not an
     * enabled custom wish, it returns true, so native wishes pass through. In the second case the
     * stored `Selection` carries an empty quote, and `grantSelected` then finds no wish and
     * returns null.
     */
    public static boolean prepare(final ServerPlayer p, final String id, final int index,
                                  final Consumer<ServerPlayer> reopen) {
        final Menu menu = menus.get(p);
        CompoundTag quote = new CompoundTag();
        if (menu != null) {
            final Optional<WishDefinitions.ProviderEntry> entry =
                WishDefinitions.forProvider(PROVIDER).stream()
                    .filter(candidate -> candidate.id().equals(id)).findFirst();
            if (entry.isPresent() && entry.get().wish() != null) {
                final ConfiguredWish wish = entry.get().wish();
                if (!wish.eligible(p) || !ConfiguredWish.itemsFit(
                    p, List.of(wish), List.of(0))) return false;
                final UltraWishPreparation prepared =
                    UltraWishClaim.prepareRewards(p, List.of(wish));
                // The reward source wants a fresh menu: both caches are dropped and the caller's
                // reopen callback rebuilds them before the pick is refused.
                if (prepared.requiresNewMenu()) {
                    invalidate(p); reopen.accept(p); return false;
                }
                final List<CompoundTag> quotes = prepared.quotes();
                if (quotes == null) return false;
                // Only one wish is priced, so its quote is the first element.
                quote = quotes.get(0);
            }
        }
        if (menu != null) {
            selected.set(new Selection(p, id, index, menu.epoch(), quote));
        }
        return true;
    }

    private record Selection(ServerPlayer player, String id,
                             int index, int epoch, CompoundTag quote) {}
    /**
     * Visible only on the thread that ran `prepare`; `grantSelected` consumes it only after every
     * field matches.
     */
    private static final ThreadLocal<Selection> selected = new ThreadLocal<>();

    /**
     * A mismatched or missing selection returns null silently and leaves the selection in place. A
     * stale menu, or a native refusal, sends the player a message instead. Any failure after that
     * point is logged with the summon id, reported to the player, and returns null without storing
     * a `Receipt`.
     */
    public static Component grantSelected(final ServerPlayer p, final String id,
                                          final int index, final int epoch) {
        final Selection selection = selected.get();
        if (selection == null || selection.player() != p || !selection.id().equals(id)
            || selection.index() != index || selection.epoch() != epoch) return null;
        selected.remove();
        final ConfiguredWish wish = WishDefinitions.forProvider(PROVIDER).stream()
            .filter(entry -> entry.id().equals(id)).map(WishDefinitions.ProviderEntry::wish)
            .filter(Objects::nonNull).findFirst().orElse(null);
        if (wish == null) return null;
        final Menu menu = menus.get(p);
        if (menu == null || !menu.equals(snapshot(p, WishService.ids(p))) ||
            WishService.refusal(p, id, index) != null) {
            p.m_213846_(Component.m_237113_(
                "Reopen the wish menu and check your character requirements."));
            return null;
        }
        WishJournal journal = null;
        try {
            final String scope = WishMenuBinding.checkedScope(
                p, menu.profile(), PROVIDER, "super");
            // The description records the player, profile, summon, provider, epoch, a digest of
            // the whole menu snapshot, the pick and the wish definition JSON.
            journal = WishServerRun.get(p.f_8924_).reserve(scope, menu.summon(),
                "player=" + p.m_20148_() + " profile=" + menu.profile()
                    + " summon=" + menu.summon() + " provider=" + PROVIDER
                    + " epoch=" + menu.epoch() + " catalog=" + WishMenuBinding.digest(
                    menu.toString()) + " picks=" + id + " definition="
                    + wish.definitionJson);
            journal.selections(List.of(id));
            // The registered check fails with `IllegalStateException` whenever a fresh snapshot no
            // longer equals the cached menu.
            journal.validateWith(() -> {
                if (!menu.equals(snapshot(p, WishService.ids(p))))
                    throw new IllegalStateException("Super wish menu changed");
            });
            final String run = RunId.of("space.superwish", epoch);
            final BallData data = BallData.get(p.f_8924_);
            // `original` holds the ball data's saved state, extended with the summon, its universe
            // and the number of action types, and is handed to the claim.
            final CompoundTag original = data.m_7176_(new CompoundTag());
            original.m_128362_("Summon", menu.summon());
            original.m_128405_("Universe", data.summonUniverse());
            original.m_128405_("Actions", wish.actionTypes.size());
            // `Clock.bind` throws `IOException` for any other realtime version, which lands in the
            // catch and aborts the grant.
            if (ModList.get().isLoaded("dmzrealtime")) Clock.bind(p, original);
            final UltraWishClaim claim = UltraWishClaim.create(
                p, menu.summon(), PROVIDER, epoch, original);
            // The provider checkpoint, journal entry and player anchor are all written before the
            // claim reserves, and a declined reservation throws into the same catch path.
            WishProviderCheckpoint.save(p.f_8924_, Map.of("dmzultra_space_balls", data));
            journal.append("ULTRA_SCENE_SAVED");
            WishPlayerCheckpoint.anchor(p, journal);
            if (!claim.reserve(p, wish, run, id, 1, selection.quote()))
                throw new IllegalStateException("Ultra ledger declined the custom wish");
            // Read by `end` and `fee` on this same thread; it is never set when the grant fails.
            receipt.set(new Receipt(journal, claim, p, menu.epoch()));
            return Component.m_237115_(wish.getName());
        } catch (IOException | RuntimeException failure) {
            if (journal != null) {
                try { journal.close(); } catch (IOException close) { failure.addSuppressed(close); }
            }
            LoggerFactory.getLogger("BetterDragonBalls")
                .error("Super wish requires review: player={} summon={} id={}",
                    p.m_20148_(), menu.summon(), id, failure);
            p.m_213846_(Component.m_237113_(
                "Wish interrupted. Report summon " + menu.summon() + " to a server administrator."));
            return null;
        }
    }

    /**
     * Binds the open journal and claim to their owner and the epoch reserved by the menu.
     */
    private record Receipt(WishJournal journal, UltraWishClaim claim, ServerPlayer owner, int epoch) {}
    private static final ThreadLocal<Receipt> receipt = new ThreadLocal<>();

    /**
     * Always clears any pending `Selection`. The try-with-resources closes the journal even when
     * nothing is settled. The claim is settled only when the native grant returned and the granted
     * epoch matches; for example, receipt epoch 4 with granted epoch 5 just closes the journal.
     * Errors are logged, not rethrown.
     */
    public static void end(final boolean returned) {
        selected.remove();
        final Receipt value = receipt.get();
        if (value == null) return;
        receipt.remove();
        try (WishJournal journal = value.journal()) {
            if (!returned) return;
            final BallData data = BallData.get(value.owner().f_8924_);
            // Only settle when the native grant belongs to the reserved summon
            if (data.grantedEpoch() != value.epoch()) return;
            value.claim().nativeReturned(value.owner(), journal);
        } catch (final IOException | RuntimeException error) {
            LoggerFactory.getLogger("BetterDragonBalls").error(
                "Could not finalize Super wish", error);
        }
    }

    /**
     * Returns null when no `Receipt` is active on this thread; claim `IOException`s are rethrown
     * unchecked.
     */
    public static CompoundTag fee(final String key, final long previousDeadline,
                                  final long deadline, final CompoundTag previousFee) {
        final Receipt value = receipt.get();
        if (value == null) return null;
        try {
            return value.claim().spaceFee(key, previousDeadline, deadline, previousFee);
        } catch (final IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public static boolean alreadyHeldRefund(final ServerPlayer p, final ItemStack item) {
        return UltraWishClaim.alreadyHeldRefund(p, item);
    }

    /**
     * Writes the cooldown key, time mode and scope that `CancelledClock.restore` later compares.
     * It throws when the realtime mod container is absent or its version differs from the one
     * accepted string.
     */
    private static class Clock {
        static void bind(final ServerPlayer p, final CompoundTag original)
            throws IOException {
            final String version = ModList.get().getModContainerById("dmzrealtime")
                .orElseThrow().getModInfo().getVersion().toString();
            if (!version.equals("1.2.7")) throw new IOException(
                "Unknown Ultra Super wish cooldown contract");
            final CooldownData data = CooldownData.get(p.f_8924_);
            original.m_128359_("ClockKey", data.key(BallSet.SUPER, p.m_20148_()));
            original.m_128359_("ClockMode", data.timeMode().name());
            original.m_128359_("ClockScope", data.scope().name());
        }
    }

    /**
     * Returns false without touching cooldowns when the realtime mod is absent or has another
     * version.
     */
    static boolean restoreCancelledFee(final ServerPlayer p, final CompoundTag record)
        throws IOException {
        final boolean knownVersion = ModList.get().getModContainerById("dmzrealtime")
            .filter(dmzrealtime -> dmzrealtime.getModInfo().getVersion().toString().equals("1.2.7"))
            .isPresent();
        return knownVersion && CancelledClock.restore(p, record);
    }

    private static class CancelledClock {
        /**
         * Every guard must hold: the key, mode and scope saved in "Original" match the current
         * ones, and the fee's key, transaction, owner and profile match. If the stored payment and
         * deadline already equal the prior ones, nothing is written. Otherwise they must equal the
         * cancelled fee and its deadline before being restored. For example, prior deadline 100
         * and fee deadline 160 with the store at 160 set it back to 100.
         */
        static boolean restore(final ServerPlayer p, final CompoundTag record)
            throws IOException {
            final CooldownData data = CooldownData.get(p.f_8924_);
            final CompoundTag original = record.m_128469_("Original");
            final CompoundTag payment = record.m_128469_("Fee");
            final String key = data.key(BallSet.SUPER, p.m_20148_());
            if (!original.m_128461_("ClockKey").equals(key) || !key.equals(payment.m_128461_("Key"))
                || !data.timeMode().name().equals(original.m_128461_("ClockMode"))
                || !data.scope().name().equals(original.m_128461_("ClockScope"))
                || !record.m_128342_("Transaction").equals(payment.m_128342_("Transaction"))
                || !p.m_20148_().equals(payment.m_128342_("Owner"))
                || !payment.m_128461_("Profile").equals(WishMenuBinding.profile(p))) return false;
            final CompoundTag current = data.m_7176_(new CompoundTag())
                .m_128469_("BetterDragonBallsPayments").m_128469_(key);
            final CompoundTag prior = record.m_128469_("PriorFee");
            final long priorDeadline = record.m_128454_("PriorDeadline");
            // Roll back only when the cooldown still holds exactly the cancelled fee
            if (!current.equals(prior) || data.deadline(key) != priorDeadline) {
                if (!current.equals(payment) || data.deadline(key) != payment.m_128454_("Deadline"))
                    return false;
                data.setDeadline(key, priorDeadline);
                ((WishSettlement.PaymentStore) data).betterballs$restorePayment(key, prior);
            }
            // The checkpoint is saved both when a rollback happened and when the prior state was
            // already present.
            WishProviderCheckpoint.save(p.f_8924_, Map.of("dmz_realtime_cooldowns", data));
            return true;
        }
    }
}
