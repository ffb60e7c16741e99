/*
 * Runs Ultra wish claims from quote to final delivery, keeping each claim as one NBT record in a
 * pending file so that a crash can resume where it stopped. prepareRewards quotes credits before a
 * wish is used. create writes the pending record. reserve adds one row per native wish slot and
 * registers it with the Ledger. nativeReturned checkpoints the provider's data, confirms the
 * native cost once and delivers every action in order, then archives the record and deletes the
 * pending file. recover and tick replay pending files later, or close claims whose cost was never
 * charged as cancelled. The static pending map holds the tick at which a player's retry is due.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.ledger.Ledger;
import com.dmzultra.ledger.LedgerEntry;
import com.dmzultra.ledger.Reward;
import com.dmzultra.ledger.RunId;
import com.dmzultra.ledger.SlotKey;
import com.dmzultra.nballs.NballsData;
import com.dmzultra.nballs.NballsSet;
import com.dmzultra.nballs.wish.NballsWishData;
import com.dmzultra.space.balls.BallData;
import com.dmzultra.space.balls.SuperDragonBallItem;

import de.sylaria.dmzbetterballs.compat.dmz22.NativeSkillWishes;
import de.sylaria.dmzbetterballs.compat.dmz22.RpgPendingPoints221;
import de.sylaria.dmzbetterballs.compat.dmz22.WishStorage221;
import de.sylaria.dmzbetterballs.compat.dmz22.WishStorageWrite221;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/**
 * Each instance wraps one pending file and the compound loaded from or written to it. Every method
 * that changes the record ends by calling save(), so the file on disk always holds the latest
 * completed step.
 */
final class UltraWishClaim {
    /**
     * Terminal journal marker. deliver appends it only after the archived copy in ultra-completed
     * has been checked against the state. recover treats it as closed and looks for that archive
     * before releasing slots and deleting the pending file.
     */
    static final String SETTLED = "ULTRA_CLAIM_DELIVERED";
    /**
     * Maps a player to the tick count at which tick() runs recover again. Entries are set to the
     * current tick + 100 when the profile differs or the cost is not yet confirmed, and to + 1
     * when pending RPG points were loaded. The weak keys let entries go once a player object is no
     * longer referenced.
     */
    private static final WeakHashMap<ServerPlayer, Integer> pending = new WeakHashMap<>();

    /**
     * The pending claim file, ultra-pending/<player UUID>/<tx>.nbt. checkOwner requires its file
     * name to equal tx + ".nbt", and it is deleted when the claim is settled or cancelled.
     */
    private final Path file;
    /**
     * The whole claim record. It is changed in memory and then written with save(). Keys such as
     * Slots, Complete, Evaluated, Baseline, Charged, Fee and UnchargedSlots drive resumption.
     */
    private final CompoundTag state;
    private final UUID tx;
    private final String profile;

    /**
     * Used both for new claims from create and for files read back by recover and
     * alreadyHeldRefund, so tx and profile always come from the stored Transaction and Profile
     * keys.
     */
    private UltraWishClaim(Path file, CompoundTag state) {
        this.file = file;
        this.state = state;
        this.tx = state.m_128342_("Transaction");
        this.profile = state.m_128461_("Profile");
    }

    /**
     * Returns the quoted evidence wrapped in UltraWishPreparation. A null list means the wish
     * cannot be claimed now, and the boolean asks the caller to retry. An empty wish list gives an
     * empty, non-null list with no retry.
     */
    static UltraWishPreparation prepareRewards(ServerPlayer player, List<ConfiguredWish> wishes) {
        if (wishes.isEmpty()) return new UltraWishPreparation(List.of(), false);
        // Only the regeneration wait gives the retry flag true. In every other failure below the
        // flag is false.
        if (UltraWishPreparation.waitForRegeneration(wishes, () -> UltraEffectCredit.Binaries.CHECKED && UltraHealthCredit.namekRegenerating(player))) {
            player.m_213846_(Component.m_237115_("message.dmzbetterdragonballs.namek_regeneration_retry"));
            return new UltraWishPreparation(null, true);
        }
        // This exit happens before the message at the end, so unsupported experience callbacks
        // give a null list without telling the player.
        if (!WishExperienceCallbacks.supported(player, wishes)) return new UltraWishPreparation(null, false);
        // A player with no active SlotKey gets no evidence and so receives the unsupported-claim
        // message below.
        List<CompoundTag> evidence = SlotKey.of(player) == null ? null : UltraTpCredit.prepare(player, wishes);
        // RPG experience outside the player save needs the backend flushed before quoting
        if (evidence != null && wishes.stream().flatMap(wish -> wish.actions().stream()).anyMatch(UltraRpgWishes.Experience.class::isInstance) && !WishStorage221.storesStatsInPlayer()) {
            // If the flush fails, the error is logged and the evidence is dropped, so a claim is
            // never quoted against backend data that may be stale.
            try {
                String mode = WishStorage221.mode();
                WishStorageWrite221.flush(player, null, null, saved -> WishBackendSnapshot.expected(mode, saved));
            } catch (IOException | RuntimeException error) {
                log(player, error);
                evidence = null;
            }
        }
        // One message covers every null case that reaches here: no slot key, a null result from
        // UltraTpCredit.prepare, or a failed flush.
        if (evidence == null) player.m_213846_(Component.m_237115_("message.dmzbetterdragonballs.ultra_claim_unsupported"));
        return new UltraWishPreparation(evidence, false);
    }

    /**
     * Every claim artifact lives under this world-relative folder: ultra-pending/<player>/,
     * ultra-completed/, ultra-cancelled/ and the per-transaction <tx>.log journal.
     */
    private static Path root(ServerPlayer player) {
        return player.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data/better-dragon-balls/transactions");
    }

    /**
     * Writes a fresh pending record and returns the claim for it. It throws IOException when the
     * server check m_18695_ fails, when the player has no slot key or profile, or when a file for
     * this transaction already exists. Nothing is written in those cases.
     */
    static UltraWishClaim create(ServerPlayer player, UUID tx, String provider, int epoch, CompoundTag original) throws IOException {
        SlotKey slot = SlotKey.of(player);
        String profile = WishMenuBinding.profile(player);
        if (!player.f_8924_.m_18695_() || slot == null || profile == null) throw new IOException("Missing native claim owner");
        Path directory = Files.createDirectories(root(player).resolve("ultra-pending").resolve(player.m_20148_().toString()));
        Path file = directory.resolve(tx + ".nbt");
        // Files.notExists is false both when the file exists and when its existence cannot be
        // determined, so either case refuses to create a second claim for the same transaction.
        if (!Files.notExists(file)) throw new IOException("Wish already has a claim");
        CompoundTag state = new CompoundTag();
        // checkOwner rejects any Format other than 1.
        state.m_128405_("Format", 1);
        state.m_128362_("Transaction", tx);
        state.m_128362_("Owner", player.m_20148_());
        state.m_128362_("Account", slot.account());
        state.m_128405_("CharacterSlot", slot.slot());
        state.m_128359_("Profile", profile);
        state.m_128359_("Provider", provider);
        // A copy of the player's last receipt when the claim began. recover and closeReturnedStars
        // compare the live receipt with it to tell whether this claim has already anchored the
        // player checkpoint.
        state.m_128365_("PriorRecipient", player.getPersistentData().m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
        state.m_128405_("Epoch", epoch);
        // A snapshot supplied by the caller. costsMatch, closeEmptyCrafted, closeReturnedStars and
        // spaceFee read its keys (Set, Serial, Tier, Granted, ClockKey, balls and others) as the
        // state before the wish.
        state.m_128365_("Original", original);
        state.m_128365_("Slots", new ListTag());
        UltraWishClaim claim = new UltraWishClaim(file, state);
        // Saved at once, with an empty Slots list, so a crash before any reservation still leaves
        // a file that recover can find.
        claim.save();
        return claim;
    }

    /**
     * Adds one row for a native wish slot, then grants a Ledger reward for it. Returns false when
     * the Ledger refuses the grant. Any identity mismatch, unknown quote type or duplicate slot
     * throws before the row is saved.
     */
    boolean reserve(ServerPlayer player, ConfiguredWish wish, String run, String wishId, int slot, CompoundTag credits) throws IOException {
        checkOwner(player);
        CompoundTag row = new CompoundTag();
        // deliver recomputes the digest of Definition and refuses to deliver if it no longer
        // equals Hash. The wish is then rebuilt from this stored JSON, not from the current
        // configuration.
        row.m_128359_("Definition", wish.definitionJson);
        row.m_128359_("Hash", WishMenuBinding.digest(wish.definitionJson));
        row.m_128359_("Wish", wish.stableId);
        row.m_128359_("Native", wishId);
        row.m_128359_("Run", run);
        row.m_128405_("Slot", slot);
        // Each quoted action is filed under the credit family matching its quote type
        for (String action : credits.m_128431_()) {
            // A credit stored with tag type 6 is filed as a TP credit. Otherwise its Type string
            // chooses the family. For example, credit "0" with Type "ki" is stored as KiCredits/0,
            // and an empty Type falls into SkillCredits. Because an unknown Type throws here,
            // nothing has been saved yet when it does.
            String key = credits.m_128425_(action, 6) ? "TpCredits" : switch (credits.m_128469_(action).m_128461_("Type")) {
                case "ki" -> "KiCredits";
                case "stamina" -> "StaminaCredits";
                case "rpg_xp" -> "RpgCredits";
                case "potential" -> "SkillCredits";
                case "alignment" -> "AlignmentCredits";
                case "attributes" -> "AttributeCredits";
                case "fixed_event_tp", "scaled_event_tp", "split_attribute_tp" -> "EventTpCredits";
                case "form_mastery" -> "MasteryCredits";
                case "status_effect", "night_vision" -> "EffectCredits";
                case "health" -> "HealthCredits";
                case "character_stat" -> "StatCredits";
                case "" -> "SkillCredits";
                default -> throw new IOException("Unknown Ultra reward quote");
            };
            // Families are created only when needed, so deliver treats a missing family and a
            // missing action key the same way, as no quote for that action.
            if (!row.m_128441_(key)) row.m_128365_(key, new CompoundTag());
            row.m_128469_(key).m_128365_(action, credits.m_128423_(action).m_6426_());
        }
        ListTag slots = slots();
        // A second row for the same native slot would make the step numbering and the ledger
        // matching ambiguous, so it is refused before the save.
        for (Tag value : slots) if (((CompoundTag) value).m_128451_("Slot") == slot) throw new IOException("Duplicate native wish slot");
        slots.add(row);
        state.m_128365_("Slots", slots);
        // The row is saved before Ledger.grant runs. If the server stops during the grant, recover
        // still sees the row and can match it against the Ledger entry or a rolled-back one.
        save();
        WishJournal.current().append("ULTRA_BEFORE_RESERVATION slot=" + slot);
        // The callback marks the row Reserved and saves from inside the grant. save's IOException
        // is wrapped as UncheckedIOException because the callback cannot throw checked exceptions.
        boolean granted = Ledger.grant(player, run, Reward.of(Reward.Kind.OTHER, wish.stableId, 1L), () -> {
            row.m_128379_("Reserved", true);
            try { save(); } catch (IOException error) { throw new UncheckedIOException(error); }
        });
        // If the grant is refused, the row stays in the file without LedgerAt.
        // cancelledReservation and reconcileCraftedTail accept such rows later.
        if (!granted) return false;
        LedgerEntry entry = ledger(player, row);
        if (entry == null) throw new IOException("Native ledger did not record the claim");
        // The entry's timestamp is recorded so that from now on ledger() matches only this exact
        // entry and not a later one with the same run and wish.
        row.m_128356_("LedgerAt", entry.at());
        save();
        WishJournal.current().append("ULTRA_LEDGER_RETURNED slot=" + slot);
        return true;
    }

    private ListTag slots() { return state.m_128437_("Slots", 10); }
    /**
     * Every write replaces the pending file through WishSettlement.atomicNbt.
     */
    private void save() throws IOException { WishSettlement.atomicNbt(file, state); }

    /**
     * Guards every step that changes or settles a claim. The live player must match the stored
     * owner, profile, account and character slot, the record must be format 1, and the file name
     * must carry the transaction id. Switching character or profile therefore makes the claim
     * throw instead of settling for the wrong character.
     */
    private void checkOwner(ServerPlayer player) throws IOException {
        SlotKey active = SlotKey.of(player);
        if (!player.f_8924_.m_18695_() || state.m_128451_("Format") != 1
                || !state.m_128342_("Owner").equals(player.m_20148_()) || !profile.equals(WishMenuBinding.profile(player))
                || active == null || !active.account().equals(state.m_128342_("Account"))
                || active.slot() != state.m_128451_("CharacterSlot")
                || !file.getFileName().toString().equals(tx + ".nbt")) throw new IOException("Active character differs from the native wish claim");
    }

    /**
     * Returns the Ledger entry for a row, or null. The row must be Reserved, and the entry must
     * match account, character slot, run, wish id, kind OTHER, amount 1, arrived 1 and status DONE
     * or COMMITTED. Before reserve records LedgerAt, any such entry qualifies; afterwards only the
     * one with that exact timestamp does.
     */
    private LedgerEntry ledger(ServerPlayer player, CompoundTag row) {
        if (!row.m_128471_("Reserved")) return null;
        for (LedgerEntry entry : Ledger.entries(player.f_8924_, state.m_128342_("Account"))) {
            if (entry.account().equals(state.m_128342_("Account")) && entry.slot() == state.m_128451_("CharacterSlot")
                    && entry.runId().equals(row.m_128461_("Run")) && entry.detail().equals(row.m_128461_("Wish"))
                    && entry.kind() == Reward.Kind.OTHER && entry.amount() == 1 && entry.arrived() == 1
                    && (!row.m_128441_("LedgerAt") || row.m_128454_("LedgerAt") == entry.at())
                    && Set.of("DONE", "COMMITTED").contains(entry.status().name())) return entry;
        }
        return null;
    }

    /**
     * Records the cooldown fee charged for a space wish. It returns null when the clock key
     * differs from Original/ClockKey. The previous deadline and a copy of the previous fee are
     * kept so that closeReturnedStars can restore them through UltraSpaceGrants if the wish is
     * cancelled.
     */
    CompoundTag spaceFee(String clock, long previousDeadline, long deadline, CompoundTag previousFee) throws IOException {
        if (!clock.equals(state.m_128469_("Original").m_128461_("ClockKey"))) return null;
        CompoundTag fee = new CompoundTag();
        fee.m_128362_("Transaction", tx);
        fee.m_128362_("Owner", state.m_128342_("Owner"));
        fee.m_128359_("Profile", profile);
        fee.m_128359_("Key", clock);
        fee.m_128359_("Set", "super");
        fee.m_128405_("Actions", state.m_128469_("Original").m_128451_("Actions"));
        fee.m_128356_("Deadline", deadline);
        // costsMatch later requires this exact Fee compound to equal the entry under
        // BetterDragonBallsPayments in the cooldown file, and its Deadline to equal the stored
        // deadline.
        state.m_128365_("Fee", fee);
        state.m_128356_("PriorDeadline", previousDeadline);
        state.m_128365_("PriorFee", previousFee.m_6426_());
        save();
        return fee;
    }

    /**
     * Decides whether the provider durably spent the wish, checking both the live data and the
     * files on disk. With no rows, or any row without a matching Ledger entry, it is false. On
     * success it writes NativeRest into the state without saving; confirmAndDeliver saves it along
     * with Charged.
     */
    private boolean costsMatch(ServerPlayer player) throws IOException {
        int epoch = state.m_128451_("Epoch");
        ListTag slots = slots();
        if (slots.isEmpty()) return false;
        for (Tag value : slots) if (ledger(player, (CompoundTag) value) == null) return false;
        // Space branch. Live BallData must show the claim's epoch as granted with no summoner or
        // Shenron present, and the saved file must agree, so a grant that was only in memory does
        // not count.
        if (state.m_128461_("Provider").equals("dmzultra:space_super_shenron")) {
            BallData data = BallData.get(player.f_8924_);
            if (data.grantedEpoch() != epoch || data.summoner() != null || data.shenron() != null) return false;
            CompoundTag file = dataFile(player, "dmzultra_space_balls");
            if (file.m_128451_("grantedEpoch") != epoch || file.m_128441_("summoner")) return false;
            if (state.m_128469_("Original").m_128441_("ClockKey")) {
                CompoundTag fee = state.m_128469_("Fee");
                CompoundTag clocks = dataFile(player, "dmz_realtime_cooldowns");
                String key = fee.m_128461_("Key");
                if (fee.m_128456_() || !fee.equals(clocks.m_128469_("BetterDragonBallsPayments").m_128423_(key))
                        || clocks.m_128469_("deadlines").m_128454_(key) != fee.m_128454_("Deadline")) return false;
            }
            // The rest time comes from the universe stored in Original.
            state.m_128356_("NativeRest", data.restUntil(state.m_128469_("Original").m_128451_("Universe")));
            return true;
        }
        CompoundTag original = state.m_128469_("Original");
        UUID setId = original.m_128342_("Set");
        NballsSet set = NballsData.get(player.f_8924_).set(setId);
        // The crafted set must still be the one the claim began with, same serial and tier. A
        // replaced set fails here.
        if (set == null || set.serial != original.m_128454_("Serial") || set.tier != original.m_128451_("Tier")) return false;
        NballsWishData wishes = NballsWishData.get(player.f_8924_);
        // Every row needs a receipt for this set, epoch and slot that names the claim's account,
        // character and native wish id.
        for (Tag value : slots) {
            CompoundTag row = (CompoundTag) value;
            var receipt = wishes.receiptOf(setId, epoch, row.m_128451_("Slot"));
            if (receipt == null || !receipt.account().equals(original.m_128342_("Account"))
                    || !receipt.character().equals(original.m_128342_("Character"))
                    || !receipt.wish().equals(row.m_128461_("Native"))) return false;
        }
        // The set must have at least Granted + rows grants. For example, Granted 2 with two rows
        // needs wishesGranted ≥ 4.
        if (set.wishesGranted < original.m_128451_("Granted") + slots.size()) return false;
        Path balls = player.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data/dmzultra_nballs.dat");
        // The set is read directly from dmzultra_nballs.dat, so identity and grant count are
        // confirmed as written to disk and not only in memory.
        NballsSet ballSet = NballsData.load(NbtIo.m_128937_(balls.toFile()).m_128469_("data")).set(setId);
        if (ballSet == null || ballSet.serial != set.serial || ballSet.tier != set.tier
                || !Objects.equals(ballSet.makerAccount, set.makerAccount)
                || !Objects.equals(ballSet.makerCharacter, set.makerCharacter)
                || ballSet.wishesGranted != set.wishesGranted) return false;
        var active = wishes.session(setId);
        // A live session for this epoch with no wishes left means the provider has not finished
        // closing it, so the cost is not treated as confirmed yet.
        if (active != null && active.epoch == epoch && active.left() == 0) return false;
        Path file = player.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data/dmzultra_nballs_wishes.dat");
        NballsWishData disk = NballsWishData.load(NbtIo.m_128937_(file.toFile()).m_128469_("data"));
        for (Tag value : slots) {
            CompoundTag row = (CompoundTag) value;
            int slot = row.m_128451_("Slot");
            // Both loops have already required non-null live receipts. Here each must also equal
            // the receipt read from disk.
            if (!wishes.receiptOf(setId, epoch, slot).equals(disk.receiptOf(setId, epoch, slot))) return false;
        }
        // The set may already have rolled over to the next epoch after the wishes were spent
        if (ballSet.epoch != set.epoch || ballSet.restUntil != set.restUntil) {
            // Only one divergence is accepted: disk still at the claim epoch with its session
            // stored, no live session, live exactly one epoch later with a later rest time. For
            // example, disk epoch 5 and live epoch 6. The checkpoint then writes the live stores
            // so disk catches up.
            if (active != null || disk.session(setId) == null || disk.session(setId).epoch != epoch
                    || ballSet.epoch != epoch || set.epoch != epoch + 1L || set.restUntil <= ballSet.restUntil) return false;
            WishProviderCheckpoint.save(player.f_8924_, Map.of("dmzultra_nballs", NballsData.get(player.f_8924_), "dmzultra_nballs_wishes", wishes));
        }
        state.m_128356_("NativeRest", set.restUntil);
        return true;
    }

    /**
     * Reads the data compound of data/<id>.dat from disk on every call; nothing is cached.
     */
    private static CompoundTag dataFile(ServerPlayer player, String id) throws IOException {
        return NbtIo.m_128937_(player.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data/" + id + ".dat").toFile()).m_128469_("data");
    }

    /**
     * Called as a crafted slot comes back. It only acts on the last row. When the slot number
     * differs or NativeReceiptAt is already set, it returns quietly, so repeated calls are
     * harmless. Otherwise the ledger entry and the receipt identity must hold, or it throws.
     */
    void craftedSlotReturned(ServerPlayer player, int nativeSlot, WishJournal journal) throws IOException {
        checkOwner(player);
        ListTag slots = slots();
        CompoundTag row = slots.m_128728_(slots.size() - 1);
        if (row.m_128451_("Slot") != nativeSlot || row.m_128441_("NativeReceiptAt")) return;
        CompoundTag original = state.m_128469_("Original");
        UUID setId = original.m_128342_("Set");
        NballsWishData wishes = NballsWishData.get(player.f_8924_);
        var receipt = wishes.receiptOf(setId, state.m_128451_("Epoch"), nativeSlot);
        if (ledger(player, row) == null || receipt == null
                || !receipt.account().equals(original.m_128342_("Account"))
                || !receipt.character().equals(original.m_128342_("Character"))
                || !receipt.wish().equals(row.m_128461_("Native"))) throw new IOException("Native slot identity changed before checkpoint");
        WishPlayerCheckpoint.anchor(player, journal);
        // reconcileCraftedTail later accepts a row only if its live receipt still carries this
        // timestamp.
        row.m_128356_("NativeReceiptAt", receipt.at());
        checkpointCrafted(player, journal, nativeSlot);
        journal.append("ULTRA_CRAFTED_SLOT_SAVED slot=" + nativeSlot);
    }

    /**
     * The prepared checkpoint is saved into the state before UltraNativeCheckpoint.apply runs. If
     * the server stops in between, recover finds NativeCheckpoint and refuses to go on without
     * review. It is removed and saved again only after apply and the m_77760_(false) calls have
     * finished.
     */
    private void checkpointCrafted(ServerPlayer player, WishJournal journal, int nativeSlot) throws IOException {
        Map<String, SavedData> stores = Map.of(
                "dmzultra_nballs", NballsData.get(player.f_8924_),
                "dmzultra_nballs_wishes", NballsWishData.get(player.f_8924_));
        state.m_128365_("NativeCheckpoint", UltraNativeCheckpoint.prepare(player, stores));
        save();
        UltraNativeCheckpoint.apply(player.f_8924_.m_129843_(LevelResource.f_78182_), state, journal, nativeSlot);
        for (SavedData store : stores.values()) store.m_77760_(false);
        state.m_128473_("NativeCheckpoint");
        save();
    }

    /**
     * Entry point after the provider has granted the wish. It anchors the player, checkpoints the
     * provider's saved data (BallData for space wishes, the crafted stores otherwise, with slot
     * 0), journals ULTRA_NATIVE_SAVED, then confirms the cost and delivers.
     */
    void nativeReturned(ServerPlayer player, WishJournal journal) throws IOException {
        checkOwner(player);
        WishPlayerCheckpoint.anchor(player, journal);
        if (state.m_128461_("Provider").equals("dmzultra:space_super_shenron")) {
            WishProviderCheckpoint.save(player.f_8924_, Map.of("dmzultra_space_balls", BallData.get(player.f_8924_)));
        } else {
            checkpointCrafted(player, journal, 0);
        }
        journal.append("ULTRA_NATIVE_SAVED");
        confirmAndDeliver(player, journal);
    }

    /**
     * Charged is set and saved only once. Later resumes skip costsMatch, so provider changes made
     * after confirmation cannot block delivery of a claim already charged. A failed check throws
     * and leaves the claim pending.
     */
    private void confirmAndDeliver(ServerPlayer player, WishJournal journal) throws IOException {
        if (!state.m_128471_("Charged")) {
            if (!costsMatch(player)) throw new IOException("Ultra has not durably confirmed the native cost for " + tx);
            state.m_128379_("Charged", true);
            save();
            journal.append("ULTRA_COST_CONFIRMED");
        }
        deliver(player, journal);
    }

    /**
     * Delivers every action of every row in order, advancing Complete after each one. step numbers
     * actions across all rows; pick is the 1-based row index. For example, rows of 2 and 3 actions
     * give steps 1–5, and Complete = 3 resumes at the second row's action index 1, record "4
     * pick=2 <id> 1".
     */
    private void deliver(ServerPlayer player, WishJournal journal) throws IOException {
        checkOwner(player);
        Path log = root(player).resolve(tx + ".log");
        int step = 0;
        int pick = 0;
        for (Tag value : slots()) {
            CompoundTag row = (CompoundTag) value;
            pick++;
            String json = row.m_128461_("Definition");
            if (!WishMenuBinding.digest(json).equals(row.m_128461_("Hash"))) throw new IOException("Claim definition changed");
            ConfiguredWish wish = WishDefinitions.restoreClaim(json, state.m_128461_("Provider"), row.m_128461_("Wish"));
            for (int action = 0; action < wish.actionTypes.size(); action++) {
                step++;
                // Actions up to "Complete" were already delivered before
                if (step <= state.m_128451_("Complete")) continue;
                String record = step + " pick=" + pick + " " + wish.stableId + " " + action;
                // A non-empty Evaluated proof means a previous run evaluated this step but stopped
                // before Complete advanced. Evaluation is then skipped and only the provider
                // outcome is applied below.
                CompoundTag proof = state.m_128469_("Evaluated");
                CompoundTag credits = row.m_128469_("TpCredits");
                String key = Integer.toString(action);
                boolean tp = credits.m_128425_(key, 6);
                CompoundTag eventTp = row.m_128469_("EventTpCredits").m_128469_(key);
                // A personal TP event quote must still match the restored reward type and amount.
                // For a split, 0 < Points < amount and NativeTP > 0 must hold. Stats must still be
                // stored in the player.
                if (!eventTp.m_128456_()) {
                    ConfiguredWish.Reward reward = wish.actions().get(action);
                    boolean matches = switch (eventTp.m_128461_("Type")) {
                        case "fixed_event_tp" -> reward instanceof ConfiguredWish.FixedTp event && event.amount() == eventTp.m_128451_("Amount");
                        case "scaled_event_tp" -> reward instanceof ConfiguredWish.ScaledTp event && event.amount() == eventTp.m_128451_("Amount");
                        case "split_attribute_tp" -> reward instanceof ConfiguredWish.AttributeReward attributes
                                && attributes.amount() == eventTp.m_128451_("Amount")
                                && eventTp.m_128451_("Points") > 0
                                && eventTp.m_128451_("Points") < attributes.amount()
                                && eventTp.m_128459_("NativeTP") > 0;
                        default -> false;
                    };
                    if (!matches || !WishStorage221.storesStatsInPlayer()) throw new IOException("Personal TP event no longer matches the reserved action or storage");
                }
                // Credit families for this action index. Any that was not quoted reads as empty
                // and skips its check.
                CompoundTag skill = row.m_128469_("SkillCredits").m_128469_(key);
                CompoundTag attributes = row.m_128469_("StatCredits").m_128469_(key);
                CompoundTag attributePoints = row.m_128469_("AttributeCredits").m_128469_(key);
                CompoundTag mastery = row.m_128469_("MasteryCredits").m_128469_(key);
                CompoundTag effect = row.m_128469_("EffectCredits").m_128469_(key);
                CompoundTag health = row.m_128469_("HealthCredits").m_128469_(key);
                // Each quoted family is checked against the reward rebuilt from the stored
                // definition. Any mismatch throws before the player is touched, so the claim stays
                // pending at the same step.
                if (!health.m_128456_() && (!(wish.actions().get(action) instanceof ConfiguredWish.RecoveryReward recovery)
                        || recovery.resource() != ConfiguredWish.Recovery.HEALTH
                        || recovery.amount() != health.m_128451_("Amount")
                        || recovery.percent() != health.m_128471_("Percent"))) throw new IOException("Health quote does not match the reserved reward");
                if (!effect.m_128456_() && (!(wish.actions().get(action) instanceof ConfiguredWish.EffectReward reward)
                        || !UltraEffectCredit.supported(reward.effect()) || !effect.equals(UltraEffectCredit.quote(reward)))) {
                    throw new IOException("Effect does not match the reserved reward");
                }
                if (!mastery.m_128456_() && (!(wish.actions().get(action) instanceof ConfiguredWish.MasteryReward reward)
                        || !reward.mastery().group().equals(mastery.m_128461_("Group")) || !reward.mastery().form().equals(mastery.m_128461_("Form"))
                        || reward.mastery().amount() != mastery.m_128459_("Amount") || !WishStorage221.storesStatsInPlayer())) {
                    throw new IOException("Form mastery does not match the reserved reward or storage");
                }
                if (!attributePoints.m_128456_() && (!(wish.actions().get(action) instanceof ConfiguredWish.AttributeReward reward)
                        || reward.amount() != attributePoints.m_128451_("Amount") || !WishStorage221.storesStatsInPlayer())) {
                    throw new IOException("Attributes do not match the reserved reward or storage");
                }
                if (!attributes.m_128456_() && (!(wish.actions().get(action) instanceof ConfiguredWish.StatReward reward)
                        || !reward.change().key().equals(attributes.m_128461_("Stat"))
                        || reward.change().amount() != attributes.m_128451_("Amount") || !WishStorage221.storesStatsInPlayer())) {
                    throw new IOException("Character stat does not match the reserved reward or storage");
                }
                // The ki family is chosen whenever it has this key. Otherwise the stamina family
                // is read, and an empty result skips the resource check.
                boolean ki = row.m_128469_("KiCredits").m_128441_(key);
                CompoundTag resource = row.m_128469_(ki ? "KiCredits" : "StaminaCredits").m_128469_(key);
                if (!resource.m_128456_() && (!(wish.actions().get(action) instanceof ConfiguredWish.RecoveryReward reward)
                        || reward.resource() != (ki ? ConfiguredWish.Recovery.KI : ConfiguredWish.Recovery.STAMINA)
                        || !resource.m_128461_("Type").equals(ki ? "ki" : "stamina") || reward.amount() != resource.m_128451_("Amount")
                        || reward.percent() != resource.m_128471_("Percent") || !WishStorage221.storesStatsInPlayer())) {
                    throw new IOException("Character resource does not match the reserved reward or storage");
                }
                CompoundTag alignment = row.m_128469_("AlignmentCredits").m_128469_(key);
                if (!alignment.m_128456_() && (!(wish.actions().get(action) instanceof ConfiguredWish.AlignmentReward reward)
                        || reward.target() != alignment.m_128451_("To") || !WishStorage221.storesStatsInPlayer())) {
                    throw new IOException("Alignment does not match the reserved reward or storage");
                }
                CompoundTag rpg = row.m_128469_("RpgCredits").m_128469_(key);
                if (!rpg.m_128456_() && (!(wish.actions().get(action) instanceof UltraRpgWishes.Experience experience)
                        || experience.amount() != rpg.m_128451_("Requested") || !rpg.m_128461_("Type").equals("rpg_xp"))) {
                    throw new IOException("RPG credit does not match the reserved reward");
                }
                if (!skill.m_128456_()) {
                    // A potential quote needs a progressive_potential action and the name
                    // potentialunlock. Any other Type, including the empty one filed here by
                    // reserve, must match a SkillReward with the same skill and After/Level.
                    boolean skillReward = skill.m_128461_("Type").equals("potential")
                            ? wish.actionTypes.get(action).equals("progressive_potential") && "potentialunlock".equals(skill.m_128461_("Name"))
                            : wish.actions().get(action) instanceof ConfiguredWish.SkillReward reward
                            && reward.skill().equals(skill.m_128461_("Name"))
                            && reward.level() == skill.m_128469_("After").m_128451_("Level");
                    if (!skillReward || !NativeSkillWishes.independent(Rewards.stats(player)) || !WishStorage221.storesStatsInPlayer()) {
                        throw new IOException("Native skill claim does not match the character or storage");
                    }
                }
                if (tp && (!wish.actionTypes.get(action).equals("tp") || !WishStorage221.storesStatsInPlayer())) {
                    throw new IOException("Storage or reward type changed for paid TP claim");
                }
                // Quoted path, taken once per step while no proof exists. The player's saved
                // receipt must belong to this transaction, owner and profile and record Action =
                // step − 1, so step 4 needs Action 3. The after receipt has a fresh Revision and
                // Action = step.
                if (proof.m_128456_() && (tp || !eventTp.m_128456_() || !health.m_128456_() || !effect.m_128456_() || !mastery.m_128456_() || !attributePoints.m_128456_() || !attributes.m_128456_()
                        || !skill.m_128456_() || !rpg.m_128456_() || !alignment.m_128456_() || !resource.m_128456_())) {
                    // Quoted credits are evaluated against the saved player before the receipt advances
                    CompoundTag before = player.m_20240_(new CompoundTag());
                    CompoundTag pre = before.m_128469_("ForgeData").m_128469_("BetterDragonBallsLastPlayerReceipt");
                    if (!pre.m_128403_("Transaction") || !tx.equals(pre.m_128342_("Transaction"))
                            || !player.m_20148_().equals(pre.m_128342_("Owner")) || !profile.equals(pre.m_128461_("Profile"))
                            || pre.m_128451_("Action") != step - 1) throw new IOException("TP recipient revision changed");
                    CompoundTag after = pre.m_6426_();
                    after.m_128362_("Revision", UUID.randomUUID());
                    after.m_128405_("Action", step);
                    // Only the first non-empty family in this order produces the proof, with TP
                    // first and skill as the fallback.
                    if (tp) {
                        proof = UltraTpCredit.evaluated(before, after, credits.m_128459_(key));
                    } else if (!health.m_128456_()) {
                        proof = UltraHealthCredit.evaluated(player, before, after, health);
                    } else if (!eventTp.m_128456_()) {
                        proof = UltraEventTpCredit.evaluated(before, after, eventTp);
                    } else if (!effect.m_128456_()) {
                        proof = UltraEffectCredit.evaluated(player, before, after, (ConfiguredWish.EffectReward) wish.actions().get(action));
                    } else if (!mastery.m_128456_()) {
                        proof = UltraMasteryCredit.evaluated(player, before, after, mastery);
                    } else if (!attributePoints.m_128456_()) {
                        proof = UltraAttributeCredit.evaluated(player, before, after, attributePoints.m_128451_("Amount"));
                    } else if (!attributes.m_128456_()) {
                        proof = UltraStatCredit.evaluated(player, before, after, ((ConfiguredWish.StatReward) wish.actions().get(action)).change());
                    } else if (!resource.m_128456_()) {
                        proof = UltraResourceCredit.evaluated(player, before, after, (ConfiguredWish.RecoveryReward) wish.actions().get(action));
                    } else if (!alignment.m_128456_()) {
                        proof = UltraAlignmentCredit.evaluated(before, after, alignment);
                    } else if (!rpg.m_128456_()) {
                        proof = UltraRpgCredit.evaluated(player, before, after, rpg);
                    } else {
                        proof = UltraSkillCredit.evaluated(before, after, skill);
                    }
                    WishPlayerCheckpoint.persist(player, before, pre);
                    // STARTED is appended only when it is not already the last journal record, so
                    // a retry does not log it twice.
                    if (!WishReview.lastRecord(log).equals("STARTED " + record)) journal.append("STARTED " + record);
                    state.m_128365_("Evaluated", proof);
                    save();
                    journal.append("ULTRA_EVALUATED action=" + step);
                } else if (proof.m_128456_()) {
                    if (!Set.of("item", "xp", "xp_levels").contains(wish.actionTypes.get(action))
                            || !WishExperienceCallbacks.supportedAction(player, wish, action)) throw new IOException("Reward adapter unavailable for outstanding claim");
                    CompoundTag before = player.m_20240_(new CompoundTag());
                    CompoundTag pre = before.m_128469_("ForgeData").m_128469_("BetterDragonBallsLastPlayerReceipt");
                    if (!pre.m_128403_("Transaction") || !tx.equals(pre.m_128342_("Transaction")) || pre.m_128451_("Action") != step - 1) {
                        throw new IOException("Recipient revision differs before claim delivery");
                    }
                    // The baseline captures inventory, experience, score and the receipt before
                    // delivery. The first attempt saves it. A retry must find the same values,
                    // otherwise part of the reward may already have landed and the step is
                    // refused.
                    CompoundTag recipientBaseline = new CompoundTag();
                    for (String field : List.of("Inventory", "XpLevel", "XpP", "XpTotal", "Score")) {
                        if (before.m_128441_(field)) recipientBaseline.m_128365_(field, before.m_128423_(field).m_6426_());
                    }
                    recipientBaseline.m_128365_("Receipt", pre.m_6426_());
                    if (state.m_128441_("Baseline") && !recipientBaseline.equals(state.m_128469_("Baseline"))) {
                        throw new IOException("Unconfirmed reward outcome conflicts with the recipient");
                    }
                    if (!state.m_128441_("Baseline")) {
                        state.m_128365_("Baseline", recipientBaseline);
                        save();
                    }
                    if (!WishReview.lastRecord(log).equals("STARTED " + record)) journal.append("STARTED " + record);
                    CompoundTag after = pre.m_6426_();
                    after.m_128362_("Revision", UUID.randomUUID());
                    after.m_128405_("Action", step);
                    wish.deliverAction(player, action);
                    // The proof is the difference between the before and after player saves for
                    // this action type. An empty proof means the player changed in ways the
                    // supported reward does not explain.
                    proof = WishActionResult.evaluate(wish.actionTypes.get(action), before,
                            player.m_20240_(new CompoundTag()), after);
                    if (proof.m_128456_()) throw new IOException("Recipient had changes outside the supported reward");
                    state.m_128365_("Evaluated", proof);
                    save();
                    journal.append("ULTRA_EVALUATED action=" + step);
                    // The new receipt is set only after the proof is saved, so a crash before this
                    // line resumes through the saved Evaluated proof and does not deliver again.
                    player.getPersistentData().m_128365_("BetterDragonBallsLastPlayerReceipt", after);
                    WishPlayerCheckpoint.persist(player, player.m_20240_(new CompoundTag()), after);
                }
                // Both paths, and a resumed proof, end here. If the outcome cannot be applied, the
                // claim stays at this step.
                if (!WishSaveMerge.applyProviderOutcome(player, profile, proof)) throw new IOException("Cannot reconcile native recipient revision");
                String last = WishReview.lastRecord(log);
                // PLAYER_SAVED and RETURNED are each appended only if not already last in the
                // journal, which keeps replays from logging duplicates.
                if (!last.equals("RETURNED " + record)) {
                    String saved = "PLAYER_SAVED action=" + step + " profile=" + profile;
                    if (!last.equals(saved)) journal.append(saved);
                    journal.append("RETURNED " + record);
                }
                // Complete, and the removal of Evaluated and Baseline, are written in one save, so
                // a step is either fully recorded or still open.
                state.m_128405_("Complete", step);
                state.m_128473_("Evaluated");
                state.m_128473_("Baseline");
                save();
                // These follow-ups run after the save that completes the step.
                if (proof.m_128441_("UltraWishGrowthRemainder")) UltraEventTpCredit.completeCarry(player, proof);
                if (proof.m_128441_("UltraWishSchoolMoments")) UltraSchoolMomentCredit.complete(player, proof);
            }
        }
        if (!WishReview.lastRecord(log).equals("HANDLER_RETURNED")) journal.append("HANDLER_RETURNED");
        // The archive is written only if absent, then must equal the state. A retry after a crash
        // that followed archiving reuses it, and a differing archive throws and keeps the pending
        // file.
        Path completed = Files.createDirectories(root(player).resolve("ultra-completed")).resolve(tx + ".nbt");
        if (Files.notExists(completed)) WishSettlement.atomicNbt(completed, state);
        if (!NbtIo.m_128937_(completed.toFile()).equals(state)) throw new IOException("Completed Ultra receipt differs");
        // SETTLED is journaled before slots are released and the file deleted. If the server stops
        // here, recover sees the closed journal with a matching archive and finishes both.
        journal.append(SETTLED);
        releaseUnchargedSlots(player);
        Files.delete(file);
    }

    /**
     * Replays every pending claim of the player. Each file is handled in its own try block and
     * failures are only logged, so one broken claim does not stop the rest. The retry entry is
     * cleared first and set again only by the branches below.
     */
    static void recover(ServerPlayer player) {
        Path directory = root(player).resolve("ultra-pending").resolve(player.m_20148_().toString());
        if (!Files.isDirectory(directory)) return;
        pending.remove(player);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.nbt")) {
            for (Path file : files) {
                try {
                    UltraWishClaim claim = new UltraWishClaim(file, NbtIo.m_128937_(file.toFile()));
                    // A claim for another profile is kept and retried in 100 ticks.
                    if (!claim.profile.equals(WishMenuBinding.profile(player))) {
                        pending.put(player, player.f_19797_ + 100);
                        continue;
                    }
                    // While pending external RPG points were just loaded, the claim is retried on
                    // the next tick.
                    if (claim.externalRpgLevel() && RpgPendingPoints221.loadPending(player)) {
                        pending.put(player, player.f_19797_ + 1);
                        continue;
                    }
                    // A leftover NativeCheckpoint means checkpointCrafted stopped midway. The
                    // claim throws and waits for review, with no retry scheduled.
                    if (claim.state.m_128441_("NativeCheckpoint")) throw new IOException("Native set checkpoint requires review before grant");
                    claim.checkOwner(player);
                    Path log = root(player).resolve(claim.tx + ".log");
                    String terminal = WishReview.lastRecord(log);
                    if (WishReview.isClosed(terminal)) {
                        // A closed journal only releases the claim once its archived copy matches
                        Path saved = root(player).resolve(terminal.equals(SETTLED) ? "ultra-completed" : "ultra-cancelled").resolve(claim.tx + ".nbt");
                        // A closed journal releases the claim only for SETTLED or
                        // ABORTED_BEFORE_REWARD with an archive equal to the state. Any other
                        // closed journal, or a missing or different archive, leaves the pending
                        // file in place.
                        if ((terminal.equals(SETTLED) || terminal.startsWith("ABORTED_BEFORE_REWARD ")) && Files.isRegularFile(saved)
                                && NbtIo.m_128937_(saved.toFile()).equals(claim.state)) {
                            claim.releaseUnchargedSlots(player);
                            Files.delete(file);
                        }
                        continue;
                    }
                    try (WishJournal journal = WishJournal.openProviderClaim(log, claim.tx)) {
                        // An uncharged crafted claim is either closed as cancelled when nothing
                        // was spent, or has unspent trailing rows moved to UnchargedSlots before
                        // its cost is checked.
                        if (!claim.state.m_128471_("Charged") && "dmzultra:crafted_namekian".equals(claim.state.m_128461_("Provider"))) {
                            if (claim.closeEmptyCrafted(player, journal)) continue;
                            claim.reconcileCraftedTail(player);
                        }
                        if (!claim.state.m_128471_("Charged") && !claim.costsMatch(player)) {
                            // If the cost is not confirmed and the space stars were not all
                            // returned, the claim is retried in 100 ticks.
                            if (!claim.closeReturnedStars(player, journal)) pending.put(player, player.f_19797_ + 100);
                            continue;
                        }
                        CompoundTag playerReceipt = player.getPersistentData().m_128469_("BetterDragonBallsLastPlayerReceipt");
                        // The player checkpoint is anchored here only when the player's receipt
                        // still equals PriorRecipient, meaning no earlier step of this claim has
                        // anchored it.
                        if (!claim.state.m_128471_("Charged") && claim.state.m_128469_("PriorRecipient").equals(playerReceipt)) WishPlayerCheckpoint.anchor(player, journal);
                        claim.confirmAndDeliver(player, journal);
                    }
                } catch (IOException | RuntimeException error) { log(player, error); }
            }
        } catch (IOException error) { log(player, error); }
    }

    /**
     * Runs recover once the scheduled tick is reached and no journal is active. recover then
     * reschedules if needed.
     */
    static void tick(ServerPlayer player) {
        Integer due = pending.get(player);
        if (due != null && player.f_19797_ >= due && !WishJournal.active()) recover(player);
    }

    /**
     * True when the saved proof holds ExternalRpgAp, or when an RPG credit outside NBT mode
     * changed the level, for example a Prior lvl of 3 and a Result lvl of 4.
     */
    private boolean externalRpgLevel() {
        if (state.m_128469_("Evaluated").m_128441_("ExternalRpgAp")) return true;
        for (Tag value : slots()) {
            CompoundTag credits = ((CompoundTag) value).m_128469_("RpgCredits");
            for (String action : credits.m_128431_()) {
                CompoundTag credit = credits.m_128469_(action);
                if (credit.m_128441_("Mode") && !credit.m_128461_("Mode").equals("NBT")
                        && credit.m_128469_("Prior").m_128451_("lvl") != credit.m_128469_("Result").m_128451_("lvl")) return true;
            }
        }
        return false;
    }

    /**
     * Trims an uncharged crafted claim to its leading rows that have Ledger entries. It does so
     * only if the set granted exactly that many, Granted + accepted; for example, Granted 1 with 2
     * of 3 rows accepted needs wishesGranted 3. Every remaining row must lack a receipt and be
     * either unreserved or a rolled-back reservation. Any doubt returns without change.
     */
    private void reconcileCraftedTail(ServerPlayer player) throws IOException {
        ListTag slots = slots();
        int accepted = 0;
        while (accepted < slots.size() && ledger(player, slots.m_128728_(accepted)) != null) accepted++;
        if (accepted == 0 || accepted == slots.size()) return;

        CompoundTag original = state.m_128469_("Original");
        UUID setId = original.m_128342_("Set");
        int epoch = state.m_128451_("Epoch");
        NballsSet set = NballsData.get(player.f_8924_).set(setId);
        if (set == null || set.serial != original.m_128454_("Serial") || set.tier != original.m_128451_("Tier")
                || set.wishesGranted != original.m_128451_("Granted") + accepted) return;
        NballsWishData live = NballsWishData.get(player.f_8924_);
        NballsWishData disk = NballsWishData.load(NbtIo.m_128937_(player.f_8924_
                .m_129843_(LevelResource.f_78182_).resolve("data/dmzultra_nballs_wishes.dat").toFile()).m_128469_("data"));
        List<LedgerEntry> entries = Ledger.entries(player.f_8924_, state.m_128342_("Account"));
        ListTag unused = new ListTag();
        for (int index = 0; index < slots.size(); index++) {
            CompoundTag row = slots.m_128728_(index);
            int nativeSlot = row.m_128451_("Slot");
            var liveReceipt = live.receiptOf(setId, epoch, nativeSlot);
            // Live and disk receipts must agree for every row, so a provider change that is only
            // in memory stops the trim.
            if (!Objects.equals(liveReceipt, disk.receiptOf(setId, epoch, nativeSlot))) return;
            if (index < accepted) {
                if (liveReceipt == null || !row.m_128441_("NativeReceiptAt") || liveReceipt.at() != row.m_128454_("NativeReceiptAt")
                        || !liveReceipt.account().equals(original.m_128342_("Account"))
                        || !liveReceipt.character().equals(original.m_128342_("Character"))
                        || !liveReceipt.wish().equals(row.m_128461_("Native"))) return;
                continue;
            }
            if (liveReceipt != null || row.m_128441_("NativeReceiptAt")) return;
            List<LedgerEntry> matches = entries.stream().filter(entry -> entry.slot() == state.m_128451_("CharacterSlot")
                    && entry.runId().equals(row.m_128461_("Run"))).toList();
            // No Ledger entry is accepted only if the row was never marked Reserved. Otherwise
            // exactly one rolled-back reservation must exist.
            if (matches.isEmpty() ? row.m_128471_("Reserved") : ! (matches.size() == 1
                    && cancelledReservation(matches.get(0), row))) return;
            unused.add(row.m_6426_());
        }
        // The cut rows are kept as UnchargedSlots so that releaseUnchargedSlots can free their
        // crafted-slot owner files once the claim closes.
        state.m_128365_("UnchargedSlots", unused);
        while (slots.size() > accepted) slots.remove(slots.size() - 1);
        save();
    }

    /**
     * Cancels an uncharged crafted claim whose single row, at native slot 1, was never spent. Live
     * and disk set data must be unchanged from Original, with no summon, no live session and no
     * slot 1 receipt. Any stored session must be unused and belong to this summoner. The Ledger
     * must show no reservation or one rolled-back reservation.
     */
    private boolean closeEmptyCrafted(ServerPlayer player, WishJournal journal) throws IOException {
        CompoundTag original = state.m_128469_("Original");
        UUID setId = original.m_128342_("Set");
        int epoch = state.m_128451_("Epoch");
        if (state.m_128451_("Complete") != 0 || state.m_128441_("Evaluated") || state.m_128441_("Baseline")
                || original.m_128451_("UsedBefore") != 0 || slots().size() != 1) return false;
        CompoundTag unspent = slots().m_128728_(0);
        if (unspent.m_128451_("Slot") != 1 || unspent.m_128441_("NativeReceiptAt")) return false;
        NballsSet set = NballsData.get(player.f_8924_).set(setId);
        NballsSet disk = NballsData.load(NbtIo.m_128937_(player.f_8924_.m_129843_(LevelResource.f_78182_)
                .resolve("data/dmzultra_nballs.dat").toFile()).m_128469_("data")).set(setId);
        NballsWishData live = NballsWishData.get(player.f_8924_);
        NballsWishData diskWishes = NballsWishData.load(NbtIo.m_128937_(player.f_8924_.m_129843_(LevelResource.f_78182_)
                .resolve("data/dmzultra_nballs_wishes.dat").toFile()).m_128469_("data"));
        if (set == null || disk == null || set.summon != null || set.epoch != epoch || disk.epoch != epoch
                || set.serial != original.m_128454_("Serial") || disk.serial != set.serial
                || set.tier != original.m_128451_("Tier") || disk.tier != set.tier
                || !Objects.equals(set.makerAccount, disk.makerAccount)
                || !Objects.equals(set.makerCharacter, disk.makerCharacter)
                || set.wishesGranted != original.m_128451_("Granted") || disk.wishesGranted != set.wishesGranted
                || set.restUntil != original.m_128469_("SetState").m_128454_("restUntil")
                || set.restUntil != disk.restUntil || live.session(setId) != null
                || live.receiptOf(setId, epoch, 1) != null || diskWishes.receiptOf(setId, epoch, 1) != null) return false;
        NballsWishData.Session storedSession = diskWishes.session(setId);
        if (storedSession != null && (storedSession.epoch != epoch || storedSession.granted != 0 || storedSession.used != 0
                || !player.m_20148_().equals(storedSession.summoner)
                || !original.m_128342_("Character").equals(storedSession.summonerCharacter)
                || !original.m_128342_("Account").equals(storedSession.summonerAccount))) return false;
        List<LedgerEntry> entries = Ledger.entries(player.f_8924_, state.m_128342_("Account")).stream()
                .filter(entry -> entry.slot() == state.m_128451_("CharacterSlot")
                        && entry.runId().equals(unspent.m_128461_("Run"))).toList();
        if (entries.isEmpty() ? unspent.m_128471_("Reserved") : ! (entries.size() == 1 && cancelledReservation(entries.get(0), unspent))) return false;
        // The provider data is checkpointed and the row moved to UnchargedSlots before archiving.
        // The archive is written before the ABORTED_BEFORE_REWARD record, because recover only
        // deletes a closed claim whose archive matches the state.
        WishProviderCheckpoint.save(player.f_8924_, Map.of("dmzultra_nballs", NballsData.get(player.f_8924_),
                "dmzultra_nballs_wishes", live));
        state.m_128365_("UnchargedSlots", slots().m_6426_());
        save();
        Path cancelled = Files.createDirectories(root(player).resolve("ultra-cancelled")).resolve(tx + ".nbt");
        WishSettlement.atomicNbt(cancelled, state);
        journal.append("ABORTED_BEFORE_REWARD " + WishMenuBinding.scope(player.m_20148_(), profile, "dmzultra:crafted_namekian", setId.toString()));
        releaseUnchargedSlots(player);
        Files.delete(file);
        return true;
    }

    /**
     * True only for a ROLLED_BACK entry with the same account, slot, run, wish, kind OTHER and
     * amount 1. With LedgerAt recorded, it needs Reserved, that timestamp and arrived 1. Without
     * it, the entry must have arrived 0, or arrived 1 with the row Reserved.
     */
    private boolean cancelledReservation(LedgerEntry entry, CompoundTag unspent) {
        if (!entry.account().equals(state.m_128342_("Account")) || entry.slot() != state.m_128451_("CharacterSlot")
                || !entry.runId().equals(unspent.m_128461_("Run")) || entry.kind() != Reward.Kind.OTHER
                || entry.amount() != 1 || !entry.detail().equals(unspent.m_128461_("Wish"))
                || !entry.status().name().equals("ROLLED_BACK")) return false;
        return unspent.m_128441_("LedgerAt")
                ? unspent.m_128471_("Reserved") && entry.at() == unspent.m_128454_("LedgerAt") && entry.arrived() == 1
                : entry.arrived() == 0 || unspent.m_128471_("Reserved") && entry.arrived() == 1;
    }

    /**
     * True when the held super dragon ball is the only matching stack in the inventory (total
     * count 1) and exactly one uncharged space claim of this profile and epoch lists this star and
     * issue as SUMMONED. Any read or owner failure returns false.
     */
    static boolean alreadyHeldRefund(ServerPlayer player, ItemStack held) {
        if (!(held.m_41720_() instanceof SuperDragonBallItem)) return false;
        int matching = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack slot = player.m_150109_().m_8020_(i);
            if (ItemStack.m_150942_(slot, held)) matching += slot.m_41613_();
        }
        if (matching != 1 || held.m_41613_() != 1) return false;
        Path directory = root(player).resolve("ultra-pending").resolve(player.m_20148_().toString());
        if (!Files.isDirectory(directory)) return false;
        int star = SuperDragonBallItem.star(held);
        int epoch = SuperDragonBallItem.epoch(held);
        int issue = SuperDragonBallItem.issue(held);
        int proven = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.nbt")) {
            for (Path file : files) {
                UltraWishClaim claim = new UltraWishClaim(file, NbtIo.m_128937_(file.toFile()));
                if (!claim.profile.equals(WishMenuBinding.profile(player))
                        || !"dmzultra:space_super_shenron".equals(claim.state.m_128461_("Provider"))
                        || claim.state.m_128471_("Charged") || claim.state.m_128451_("Epoch") != epoch) continue;
                // checkOwner throws for another character. The exception leaves the loop through
                // the catch below and makes the whole answer false.
                claim.checkOwner(player);
                CompoundTag original = claim.state.m_128469_("Original");
                if (!player.m_20148_().equals(original.m_128342_("summoner")) || !claim.tx.equals(original.m_128342_("Summon"))
                        || original.m_128451_("summonEpoch") != epoch
                        || !Files.isRegularFile(root(player).resolve(claim.tx + ".log"))) continue;
                int summoned = 0;
                for (Tag value : original.m_128437_("balls", 10)) {
                    CompoundTag saved = (CompoundTag) value;
                    if (saved.m_128451_("star") == star && saved.m_128451_("issue") == issue
                            && saved.m_128461_("state").equals("SUMMONED")) summoned++;
                }
                // Only a claim with exactly one summoned ball of this star and issue counts, and
                // proven must end at exactly 1.
                if (summoned == 1) proven++;
            }
        } catch (IOException | RuntimeException error) { log(player, error); return false; }
        return proven == 1;
    }

    /**
     * Deletes each crafted-slot owner file only if it still holds this transaction id, so slots
     * taken by another transaction stay untouched. With no UnchargedSlots, nothing happens.
     */
    private void releaseUnchargedSlots(ServerPlayer player) throws IOException {
        for (Tag value : state.m_128437_("UnchargedSlots", 10)) {
            CompoundTag row = (CompoundTag) value;
            Path owner = WishJournal.craftedSlot(root(player), state.m_128469_("Original").m_128342_("Set"),
                    state.m_128451_("Epoch"), row.m_128451_("Slot"));
            if (Files.isRegularFile(owner) && Files.readString(owner).equals(tx.toString())) Files.delete(owner);
        }
    }

    /**
     * Cancels an uncharged space claim when nothing was delivered and all seven summoned balls are
     * back with the summoner. BallData must show no summon, the claim's epoch and no grant. Its
     * saved wishes and grantedEpoch must equal Original with nothing owed. Any failing check
     * returns false with nothing changed.
     */
    private boolean closeReturnedStars(ServerPlayer player, WishJournal journal) throws IOException {
        if (!"dmzultra:space_super_shenron".equals(state.m_128461_("Provider")) || state.m_128441_("Baseline")
                || state.m_128441_("Evaluated") || state.m_128451_("Complete") != 0 || state.m_128471_("Charged")) return false;
        CompoundTag original = state.m_128469_("Original");
        int epoch = state.m_128451_("Epoch");
        if (!original.m_128403_("summoner") || !original.m_128342_("summoner").equals(player.m_20148_())
                || !original.m_128342_("Summon").equals(tx) || original.m_128451_("summonEpoch") != epoch) return false;
        BallData data = BallData.get(player.f_8924_);
        if (data.summoner() != null || data.shenron() != null || data.epoch() != epoch || data.grantedEpoch() == epoch) return false;
        CompoundTag saved = data.m_7176_(new CompoundTag());
        if (saved.m_128451_("wishes") != original.m_128451_("wishes")
                || saved.m_128451_("grantedEpoch") != original.m_128451_("grantedEpoch")
                || !saved.m_128437_("owed", 10).isEmpty()) return false;
        // All seven summoned balls must be back with the summoner, both in the ball data and the inventory
        HashMap<Integer, Integer> originalStars = new HashMap<>();
        for (Tag value : original.m_128437_("balls", 10)) {
            CompoundTag ball = (CompoundTag) value;
            // Every original ball must be SUMMONED with a distinct star, and the stars must be
            // exactly 1–7.
            if (!ball.m_128461_("state").equals("SUMMONED")
                    || originalStars.put(ball.m_128451_("star"), ball.m_128451_("issue")) != null) return false;
        }
        if (!originalStars.keySet().equals(Set.of(1, 2, 3, 4, 5, 6, 7))) return false;
        HashSet<Integer> saveHeld = new HashSet<>();
        for (Tag value : saved.m_128437_("balls", 10)) {
            CompoundTag ball = (CompoundTag) value;
            // Every saved ball must be HELD by this player with its original issue, each star
            // once.
            if (!ball.m_128461_("state").equals("HELD") || !ball.m_128403_("holder") || !ball.m_128342_("holder").equals(player.m_20148_())
                    || !Objects.equals(originalStars.get(ball.m_128451_("star")), ball.m_128451_("issue"))
                    || !saveHeld.add(ball.m_128451_("star"))) return false;
        }
        if (!saveHeld.equals(originalStars.keySet())) return false;
        HashSet<Integer> inventoryHeld = new HashSet<>();
        for (Tag value : player.m_20240_(new CompoundTag()).m_128437_("Inventory", 10)) {
            CompoundTag stack = (CompoundTag) value;
            if (!stack.m_128461_("id").equals("dmzultra:super_dragon_ball")) continue;
            CompoundTag itemTag = stack.m_128469_("tag");
            int star = itemTag.m_128451_("dmzultra_super_star");
            // Every super dragon ball in the inventory must be a single item of this epoch with
            // its original issue, each star once, and the set of stars must equal the held set.
            // Any extra or stale ball refuses the cancellation.
            if (stack.m_128445_("Count") != 1 || !itemTag.m_128425_("dmzultra_super_epoch", 99)
                    || itemTag.m_128451_("dmzultra_super_epoch") != epoch
                    || !Objects.equals(originalStars.get(star), itemTag.m_128451_("dmzultra_super_issue"))
                    || !inventoryHeld.add(star)) return false;
        }
        if (!inventoryHeld.equals(saveHeld)) return false;
        // Ledger entries for this epoch's space run must all be rolled-back reservations of the
        // one row. A claim with no such entry passes.
        for (LedgerEntry entry : Ledger.entries(player.f_8924_, state.m_128342_("Account"))) {
            if (entry.slot() != state.m_128451_("CharacterSlot") || !entry.runId().equals(RunId.of("space.superwish", epoch))) continue;
            if (slots().size() != 1 || !cancelledReservation(entry, slots().m_128728_(0))) return false;
        }
        CompoundTag playerReceipt = player.getPersistentData().m_128469_("BetterDragonBallsLastPlayerReceipt");
        // A receipt already written by this claim for action 0 is persisted again. Otherwise the
        // receipt must still equal PriorRecipient and is anchored now.
        boolean ownCheckpoint = playerReceipt.m_128403_("Transaction") && playerReceipt.m_128342_("Transaction").equals(tx)
                && playerReceipt.m_128451_("Action") == 0 && playerReceipt.m_128461_("Profile").equals(profile);
        if (!ownCheckpoint && !state.m_128469_("PriorRecipient").equals(playerReceipt)) return false;
        if (!ownCheckpoint) WishPlayerCheckpoint.anchor(player, journal);
        else WishPlayerCheckpoint.persist(player, player.m_20240_(new CompoundTag()), playerReceipt);
        WishProviderCheckpoint.save(player.f_8924_, Map.of("dmzultra_space_balls", data));
        // If a fee was recorded and cannot be restored, the method returns false after the
        // checkpoints are saved and leaves the claim pending.
        if (state.m_128441_("Fee") && !UltraSpaceGrants.restoreCancelledFee(player, state)) return false;
        String scope = WishMenuBinding.scope(player.m_20148_(), profile, "dmzultra:space_super_shenron", "super");
        Path cancelled = Files.createDirectories(root(player).resolve("ultra-cancelled")).resolve(tx + ".nbt");
        WishSettlement.atomicNbt(cancelled, state);
        journal.append("ABORTED_BEFORE_REWARD " + scope);
        Files.delete(file);
        return true;
    }

    /**
     * Warns with the player UUID and the exception. Callers use it to log a failed claim and
     * continue without rethrowing.
     */
    private static void log(ServerPlayer player, Exception error) {
        LoggerFactory.getLogger("BetterDragonBalls")
                .warn("Cannot settle Ultra claim for {}", player.m_20148_(), error);
    }
}
