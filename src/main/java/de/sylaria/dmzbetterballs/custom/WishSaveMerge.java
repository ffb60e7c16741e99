/*
 * Merges a wish outcome into a player's saved files and live entity, both when a provider applies
 * a fresh outcome and when an interrupted transaction is replayed. Each save target is a Domain:
 * the per-player data file, the host level file when the server accepts the player's profile, and
 * a character-slot snapshot when that mod is loaded. Both paths first snapshot the live player
 * plus every domain's player tag and classify each against the outcome as BEFORE, AFTER or
 * CONFLICT. Domains still in BEFORE are then merged and reread from disk to confirm, and the live
 * player is patched last. recover also matches journal records and receipts, so only a resumable
 * point of the same transaction is replayed.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.allies.Downed;
import com.inmopx.dmzcharacterslots.identification.CharacterSlotPaths;
import com.inmopx.dmzcharacterslots.snapshot.SnapshotStorage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;

final class WishSaveMerge {
    /**
     * The name picks the reader, the writer and where the player tag sits: "profile" goes through
     * character-slot snapshot storage, and "host" nests the player under Data then Player.
     */
    private record Domain(String name, Path file) {
        CompoundTag read() throws IOException {
            // Profile snapshots use the character-slot storage format. Every other domain is read
            // as a plain NBT file.
            return name.equals("profile") ? Profile.read(file) : NbtIo.m_128937_(file.toFile());
        }

        CompoundTag recipient(CompoundTag document) {
            return name.equals("host") ? document.m_128469_("Data").m_128469_("Player") : document;
        }

        /**
         * Idempotent per domain: a domain already in AFTER is left untouched. Otherwise the whole
         * document is patched and written, then reread from disk. The merge fails with an
         * IOException unless the persisted copy is now AFTER and consistent with the outcome.
         */
        void merge(CompoundTag outcome) throws IOException {
            CompoundTag document = read();
            CompoundTag player = recipient(document);
            if (WishActionResult.state(player, outcome) == WishActionResult.State.AFTER) return;
            WishActionResult.patch(player, outcome);
            if (name.equals("profile")) Profile.write(file, document);
            else WishSettlement.atomicNbt(file, document);
            // The check reads the file again instead of trusting the in-memory document, so it
            // confirms what actually persisted.
            CompoundTag persisted = recipient(read());
            if (WishActionResult.state(persisted, outcome) != WishActionResult.State.AFTER
                    || !WishActionResult.consistentAfter(persisted, outcome))
                throw new IOException("Unconfirmed wish merge: " + name);
        }
    }

    /**
     * Replays an interrupted merge described by plan, where last is the journal's final record. It
     * returns quietly when the plan is not at a resumable point. It throws when saved states
     * conflict or the live player does not converge.
     */
    static void recover(ServerPlayer player, CompoundTag plan, Path log, String last) throws IOException {
        CompoundTag outcome = plan.m_128469_("Evaluated"), target = outcome.m_128469_("Receipt");
        int action = plan.m_128451_("Entered");
        String start = outcome.m_128461_("StartRecord");
        String saved = "PLAYER_SAVED action=" + action + " profile=" + plan.m_128461_("Profile");
        // Bails out when there is no evaluated outcome, when the start record belongs to another
        // action, when the server check on f_8924_ fails, when a Booking exists or when there is
        // no Selection. For example, action 3 needs a StartRecord beginning "STARTED 3 pick=".
        if (outcome.m_128456_()
                || !start.startsWith("STARTED " + action + " pick=")
                || !player.f_8924_.m_18695_()
                || plan.m_128441_("Booking")
                || !plan.m_128441_("Selection")) return;
        UUID tx = plan.m_128342_("Transaction");
        // Both receipts must carry this plan's transaction, owner and profile. The before receipt
        // must be for the previous action and the target receipt for this one. With action 0 the
        // before receipt is checked against -1, which validReceipt always rejects.
        if (!validReceipt(outcome.m_128469_("BeforeReceipt"), plan, action - 1)
                || !validReceipt(target, plan, action)) return;
        // The prefix carries the target revision, so only RESULT_MERGED records for this outcome
        // count as partial progress.
        String merge = "RESULT_MERGED " + target.m_128342_("Revision") + " ";
        // Resumes only when the journal stopped at the start record, at the PLAYER_SAVED record or
        // after a domain merge of this same revision.
        if (!last.equals(start) && !last.equals(saved) && !last.startsWith(merge)) return;

        List<Domain> domains = domains(player, plan.m_128461_("Profile"));
        // The live snapshot is index 0 of states, so domain i is compared through states.get(i +
        // 1) below.
        CompoundTag live = player.m_20240_(new CompoundTag());
        ArrayList<CompoundTag> states = new ArrayList<>();
        states.add(live);
        for (Domain domain : domains) states.add(domain.recipient(domain.read()));
        // A conflict is journaled and aborts the replay before any file is written.
        if (!compatible(states, outcome)) {
            WishJournal.appendExisting(log, tx, "RESULT_CONFLICT " + target.m_128342_("Revision") + " action=" + action);
            throw new IOException("Conflicting native revision or changed wish fields; action " + action);
        }
        for (int i = 0; i < domains.size(); i++) {
            Domain domain = domains.get(i);
            // The decision uses the pre-merge snapshot. Each merged domain is journaled by name
            // right after its write is confirmed.
            if (WishActionResult.state(states.get(i + 1), outcome) == WishActionResult.State.BEFORE) {
                domain.merge(outcome); WishJournal.appendExisting(log, tx, merge + domain.name);
            }
        }
        if (WishActionResult.state(live, outcome) == WishActionResult.State.BEFORE)
            WishActionResult.patchLive(player, outcome);
        // The live player is serialized again so the check sees the state after patchLive, not the
        // stale snapshot.
        if (WishActionResult.state(player.m_20240_(new CompoundTag()), outcome) != WishActionResult.State.AFTER)
            throw new IOException("Live wish receipt did not converge");
        // Skips writing PLAYER_SAVED a second time when it is already the last record.
        if (!last.equals(saved)) WishJournal.appendExisting(log, tx, saved);
        // Reuses the start record's tail, so "STARTED 3 pick=x" is journaled as "RETURNED 3
        // pick=x".
        WishJournal.appendExisting(log, tx, "RETURNED" + start.substring("STARTED".length()));
    }

    /**
     * Order matters because callers index states by it: player file first, then the host file,
     * then the profile snapshot. The profile string must parse as a UUID, or UUID.fromString
     * throws. A character-slot mod of any other version aborts with an IOException instead of
     * guessing its format.
     */
    private static List<Domain> domains(ServerPlayer player, String profile) throws IOException {
        ArrayList<Domain> domains = new ArrayList<>();
        domains.add(new Domain("player", player.f_8924_.m_129843_(LevelResource.f_78176_)
                .resolve(player.m_20148_() + ".dat")));
        if (player.f_8924_.m_7779_(player.m_36316_()))
            domains.add(new Domain("host", player.f_8924_.m_129843_(LevelResource.f_78178_)));
        if (ModList.get().isLoaded("dmzcharacterslots")) {
            if (!ModList.get().getModContainerById("dmzcharacterslots").orElseThrow()
                    .getModInfo().getVersion().toString().equals("1.0.0"))
                throw new IOException("Unverified character snapshot format");
            domains.add(new Domain("profile", Profile.path(player, UUID.fromString(profile))));
        }
        return domains;
    }

    /**
     * Returns false when the outcome cannot be applied now, either because of a conflict or
     * because a credit refuses it, and true once every domain holds it. It throws on I/O or
     * confirmation failures.
     */
    static boolean applyProviderOutcome(ServerPlayer player, String profile, CompoundTag outcome) throws IOException {
        List<Domain> domains = domains(player, profile);
        ArrayList<CompoundTag> states = new ArrayList<>();
        states.add(player.m_20240_(new CompoundTag()));
        for (Domain domain : domains) states.add(domain.recipient(domain.read()));
        // Night-vision branch. Any conflict refuses the outcome, and an outcome already present
        // everywhere needs no work. Otherwise UltraEffectCredit builds the outcome that is
        // actually merged.
        if (outcome.m_128469_("After").m_128441_("WishNightVision")) {
            boolean allPaid = true;
            for (CompoundTag state : states) {
                WishActionResult.State revision = WishActionResult.state(state, outcome);
                if (revision == WishActionResult.State.CONFLICT) return false;
                allPaid &= revision == WishActionResult.State.AFTER;
            }
            if (allPaid) return true;
            CompoundTag current = UltraEffectCredit.forMerge(player, outcome, states);
            if (WishActionResult.state(states.get(0), outcome) == WishActionResult.State.BEFORE) {
                // The grant and its checks run only while the live player is still BEFORE, and a
                // refused grant returns before any file is written.
                if (!UltraEffectCredit.grant(player, current.m_128469_("After").m_128469_("WishNightVision")))
                    return false;
                CompoundTag accepted = current.m_128469_("After");
                if (accepted.m_128441_("WishStunConsequences")
                        && !accepted.m_128469_("WishStunConsequences")
                            .equals(UltraStunCredit.read(player.m_20240_(new CompoundTag())))) {
                    throw new IOException("Native stun modifier or external deadline differs from the reserved grant");
                }
                player.getPersistentData().m_128365_("BetterDragonBallsLastPlayerReceipt",
                        current.m_128469_("Receipt").m_6426_());
            }
            // Domains receive current, the adjusted outcome, not the caller's original.
            for (Domain domain : domains) domain.merge(current);
            return true;
        }
        if (!compatible(states, outcome)) return false;
        CompoundTag fields = outcome.m_128469_("After");
        // The live checks apply only while the live player lacks the result. For Health this means
        // the player must pass m_6084_, must not be downed and must not exceed m_21233_.
        if (WishActionResult.state(states.get(0), outcome) == WishActionResult.State.BEFORE) {
            if (fields.m_128441_("Health") && (!player.m_6084_()
                    || fields.m_128457_("Health") > player.m_21233_() || Downed.isDown(player))) return false;
            if (fields.m_128441_("UltraWishMastery")
                    && !UltraMasteryCredit.canApply(player, fields.m_128469_("UltraWishMastery")))
                return false;
            if (fields.m_128441_("UltraWishAttributePoints")
                    && !UltraAttributeCredit.canApply(player, fields.m_128469_("UltraWishAttributePoints")))
                return false;
            if (fields.m_128441_("NativeCharacterStat")
                    && !UltraStatCredit.canApply(player, fields.m_128469_("NativeCharacterStat"))) return false;
            for (String resource : List.of("CurrentStamina", "CurrentEnergy")) {
                if (fields.m_128441_(resource) && !UltraResourceCredit.canApply(player,
                        resource.equals("CurrentEnergy"), fields.m_128457_(resource))) return false;
            }
        }
        if (fields.m_128441_("Alignment")
                && WishActionResult.state(states.get(0), outcome) == WishActionResult.State.BEFORE
                && !UltraAlignmentCredit.canApply(player, fields.m_128451_("Alignment"))) return false;
        // External AP and the growth carry are settled whatever the live state is, unlike the
        // checks above.
        if (outcome.m_128441_("ExternalRpgAp")) UltraRpgExternalAp.settle(player, outcome);
        if (outcome.m_128441_("UltraWishGrowthRemainder")
                && !UltraEventTpCredit.settleCarry(player, outcome)) return false;
        if (outcome.m_128441_("UltraWishSchoolMoments")
                && WishActionResult.state(states.get(0), outcome) == WishActionResult.State.BEFORE
                && !UltraSchoolMomentCredit.settle(player, outcome)) return false;
        // Files are merged before the live patch, so the saves already hold the result if
        // patchLive is the step that fails.
        for (Domain domain : domains) domain.merge(outcome);
        if (WishActionResult.state(states.get(0), outcome) == WishActionResult.State.BEFORE)
            WishActionResult.patchLive(player, outcome);
        return true;
    }

    /**
     * Requires that no state is in CONFLICT. When at least one state is still BEFORE, every AFTER
     * state must also be consistent with the outcome. When nothing is pending the consistency is
     * not checked, and an empty list counts as compatible.
     */
    static boolean compatible(List<CompoundTag> states, CompoundTag outcome) {
        boolean pending = false;
        for (CompoundTag value : states) {
            WishActionResult.State state = WishActionResult.state(value, outcome);
            if (state == WishActionResult.State.CONFLICT) return false;
            pending |= state == WishActionResult.State.BEFORE;
        }
        if (pending) {
            for (CompoundTag value : states) {
                if (WishActionResult.state(value, outcome) == WishActionResult.State.AFTER
                        && !WishActionResult.consistentAfter(value, outcome)) return false;
            }
        }
        return true;
    }

    /**
     * A receipt matches only with Revision, Transaction and Owner entries present, the plan's
     * transaction, owner and profile, and exactly the given non-negative action number.
     */
    private static boolean validReceipt(CompoundTag receipt, CompoundTag plan, int action) {
        return action >= 0
                && receipt.m_128403_("Revision") && receipt.m_128403_("Transaction")
                && receipt.m_128403_("Owner")
                && receipt.m_128342_("Transaction").equals(plan.m_128342_("Transaction"))
                && receipt.m_128342_("Owner").equals(plan.m_128342_("Owner"))
                && receipt.m_128461_("Profile").equals(plan.m_128461_("Profile"))
                && receipt.m_128451_("Action") == action;
    }

    private WishSaveMerge() {
    }

    /**
     * Confines the character-slot path lookup and snapshot format to one place.
     */
    private static final class Profile {
        static Path path(ServerPlayer player, UUID profile) {
            return CharacterSlotPaths.characterState(player.f_8924_, player.m_20148_(), profile);
        }

        static CompoundTag read(Path path) throws IOException { return SnapshotStorage.read(path); }

        static void write(Path path, CompoundTag document) throws IOException {
            SnapshotStorage.write(path, document);
        }
    }
}
