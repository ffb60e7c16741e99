/*
 * Decides whether a player's chosen dragon wishes fit, and opens a journal that reserves them.
 * Both paths describe the selection as one text built from the menu binding, the submitted slots
 * and each pick, then digest it. That digest is used to ask WishSettlement for a confirmed prefix
 * of an earlier grant of the same selection. With no prefix, a new settlement and reservation are
 * created; with one, the saved settlement is resumed and its completed action count goes into the
 * capacity check.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.wish.Wish;

import java.io.IOException;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;

public final class PersonalWishReservation {
    private static String detail(
            WishMenuBinding binding,
            List<Wish> picks,
            List<Integer> slots
    ) {
        // Configured wishes contribute their stable id and definition JSON, so a changed
        // definition gives a different digest; other wishes contribute only their name.
        List<String> descriptions = picks.stream()
                .map(w -> w instanceof ConfiguredWish c
                        ? c.stableId + " definition=" + c.definitionJson
                        : w.getName())
                .toList();
        return binding + " slots=" + slots + " picks=" + descriptions;
    }

    public static boolean itemsFit(
            ServerPlayer player,
            DragonWishEntity dragon,
            List<Wish> catalog,
            List<Integer> slots
    ) {
        // A fit with no prior actions counted is accepted at once, without needing a menu binding.
        if (ConfiguredWish.itemsFit(player, catalog, slots)) return true;
        var binding = WishMenuBinding.current(player, dragon);
        // Any null, negative or out-of-range slot rejects the selection before catalog.get could
        // fail on it.
        if (binding == null || slots.stream().anyMatch(i ->
                i == null || i < 0 || i >= catalog.size()
        )) return false;
        List<Wish> picks = slots.stream().map(catalog::get).toList();
        try {
            var proof = WishSettlement.confirmedPrefix(
                    player,
                    binding,
                    WishMenuBinding.digest(detail(
                            binding,
                            picks,
                            slots
                    ))
            );
            return proof != null && ConfiguredWish.itemsFit(
                    player,
                    catalog,
                    slots,
                    proof.actions()
            );
        } catch (IOException failure) {
            // A failed lookup counts as not fitting rather than propagating.
            return false;
        }
    }

    public static WishJournal reserve(
            ServerPlayer player,
            DragonWishEntity dragon,
            List<Wish> picks,
            List<Integer> submittedSlots
    ) throws IOException {
        var run = WishServerRun.get(player.f_8924_);
        var def = dragon.getDragonDefinition();
        var binding = WishMenuBinding.current(player, dragon);
        boolean personal = picks.stream().anyMatch(
                ConfiguredWish.class::isInstance
        );
        // A binding is required whenever a configured wish is picked or the menu for this dragon
        // is tracked.
        if ((personal
                || WishMenuBinding.tracked(player, dragon.m_20148_()))
                && (binding == null)) {
            throw new IOException("The current character or wish selection "
                    + "changed. Reopen the wish menu.");
        }
        // Selections made only of native wishes get a scope check and a guard against an existing
        // reservation for this dragon, then return null, so the caller receives no journal.
        if (!personal) {
            WishMenuBinding.checkedScope(
                    player,
                    WishMenuBinding.profile(player),
                    def.getId(),
                    def.getBallSetId()
            );
            if (run.reserved(dragon.m_20148_())) {
                throw new IOException("Prior or unreadable wish reservation");
            }
            return null;
        }
        if (!WishExperienceCallbacks.supported(player, picks)) {
            throw new IOException("Unconfirmed external XP callback");
        }
        String detail = detail(binding, picks, submittedSlots);
        String selection = WishMenuBinding.digest(detail);
        var continuation = WishSettlement.confirmedPrefix(
                player,
                binding,
                selection
        );
        // picks is already resolved, so it is indexed by its own positions: three picks give slots
        // 0, 1 and 2. Without a continuation, no actions count as done.
        if (!ConfiguredWish.itemsFit(
                player,
                picks,
                IntStream.range(0, picks.size())
                        .boxed()
                        .toList(),
                continuation == null ? 0 : continuation.actions()
        )) {
            throw new IOException("Resolved personal wish rewards exceed "
                    + "capacity");
        }
        String scope = WishMenuBinding.checkedScope(
                player,
                binding.profile(),
                def.getId(),
                def.getBallSetId(),
                continuation == null ? null : dragon.m_20148_()
        );
        var settlement = continuation == null
                ? WishSettlement.prepare(
                dragon.m_20148_(),
                player,
                binding.ballSet(),
                scope,
                picks,
                selection
        ) : continuation.settlement();
        var journal = continuation == null
                ? run.reserve(scope, dragon.m_20148_(), detail)
                : run.continueWish(dragon.m_20148_(), continuation);
        try {
            journal.selections(picks.stream().map(
                    w -> w instanceof ConfiguredWish c ? c.stableId : ""
            ).toList());
            // The registered check fails once the player's current binding for this dragon no
            // longer equals the one captured at reservation.
            journal.validateWith(() -> {
                if (!binding.equals(
                        WishMenuBinding.current(player, dragon)
                )) throw new IllegalStateException(
                        "Profile or catalog changed during wish grant"
                );
            });
            journal.settlement = settlement;
            // Only a fresh reservation with a settlement anchors a checkpoint (when per-action
            // checkpoints are on) and records that the plan exists before any action ran; a
            // resumed one skips both.
            if (settlement != null && continuation == null) {
                if (WishSettlement.checkpointEachAction()) {
                    WishPlayerCheckpoint.anchor(player, journal);
                }
                journal.append("PLAN_READY_NO_ACTION_STARTED");
            }
            return journal;
        } catch (IOException | RuntimeException error) {
            try {
                journal.close();
            } catch (IOException close) {
                error.addSuppressed(close);
            }
            throw error;
        }
    }

    private PersonalWishReservation() {}
}
