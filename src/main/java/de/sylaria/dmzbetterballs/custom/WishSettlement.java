package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.wish.Wish;
import com.dragonminez.server.storage.StorageManager;

import de.sylaria.dmzbetterballs.compat.dmz22.WishStorage221;
import de.sylaria.dmzbetterballs.compat.dmz22.WishStorageWrite221;
import de.sylaria.dmzrealtime.core.BallSet;
import de.sylaria.dmzrealtime.core.CooldownData;
import de.sylaria.dmzrealtime.core.Cooldowns;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;

import org.slf4j.LoggerFactory;

/**
 * The plan of one personal DragonMineZ wish, kept in plans/<player>/<summon>.nbt beside the
 * journal and rewritten before each step, so an interrupted grant can be resumed, aborted or
 * committed. The plan is retired once its journal is closed.
 */
public final class WishSettlement {
    /** Ledger hooks of the DragonMineZ RealTime cooldown data; an empty payment removes the key. */
    public interface PaymentStore {
        void betterballs$restorePayment(String key, CompoundTag payment);
    }

    /** A journal whose first actions are already saved; last is its last record when read. */
    record Continuation(String last, int actions, WishSettlement settlement) {}

    static final String COMMITTED = "PLAYER_AND_COOLDOWN_COMMITTED";
    /**
     * Action types whose results live only in vanilla player fields, which verify compares on every
     * save. Any other type also changes DragonMineZ data.
     */
    private static final Set<String> PLAYER_FIELDS = Set.of("item", "xp", "xp_levels", "health", "effect");
    /** Players whose recovery waits until DragonMineZ 2.2.1 has applied their loaded storage. */
    private static final Set<ServerPlayer> waiting = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private final ServerPlayer player;
    private final Path file;
    private CompoundTag plan;

    private WishSettlement(ServerPlayer player, Path file, CompoundTag plan) {
        this.player = player;
        this.file = file;
        this.plan = plan;
    }

    private static Path root(ServerPlayer player) {
        return player.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data/better-dragon-balls/transactions");
    }

    private static Path plans(ServerPlayer player) {
        return root(player).resolve("plans").resolve(player.m_20148_().toString());
    }

    /**
     * Writes gzip NBT to a sibling file, forces it to storage, then moves it over the target in one
     * step, so a reader sees either the old or the new document.
     */
    public static void atomicNbt(Path target, CompoundTag tag) throws IOException {
        Files.createDirectories(target.toAbsolutePath().getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            NbtIo.m_128944_(tag, temporary.toFile());
            try (FileChannel written = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                written.force(true);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Left behind only when the move did not happen.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Returns null for a selection without configured reward actions. An earlier plan of the same
     * summon is replaced only once its journal is missing or closed, so recovery data is never
     * overwritten.
     */
    static WishSettlement prepare(UUID summon, ServerPlayer player, String ballSet, String scope,
                                  List<Wish> picks, String selectionDigest) throws IOException {
        List<String> types = picks.stream().filter(ConfiguredWish.class::isInstance)
                .flatMap(wish -> ((ConfiguredWish) wish).actionTypes.stream()).toList();
        if (types.isEmpty()) return null;
        String profile = WishMenuBinding.profile(player);
        if (profile == null) throw new IOException("No active wish character");
        Path file = plans(player).resolve(summon + ".nbt");
        Path log = root(player).resolve(summon + ".log");
        if (!Files.notExists(file) && Files.isRegularFile(log) && !WishReview.isClosed(WishReview.lastRecord(log)))
            throw new IOException("An earlier wish plan of this summon awaits recovery");
        CompoundTag plan = new CompoundTag();
        plan.m_128362_("Transaction", summon);
        plan.m_128362_("Owner", player.m_20148_());
        plan.m_128359_("Profile", profile);
        plan.m_128359_("Selection", selectionDigest);
        plan.m_128359_("Scope", scope);
        plan.m_128359_("Set", ballSet);
        plan.m_128405_("Actions", types.size());
        // These select the optional checks of every receipt written under this plan.
        plan.m_128379_("NativeStats", !PLAYER_FIELDS.containsAll(types));
        plan.m_128379_("UltraRpg", types.contains("rpg_xp"));
        atomicNbt(file, plan);
        return new WishSettlement(player, file, plan);
    }

    /**
     * Read only. Null unless this summon's journal is still open, its plan holds this selection,
     * player and character, no cooldown was booked, and at least one action is saved with no
     * action started after it.
     */
    static Continuation confirmedPrefix(ServerPlayer player, WishMenuBinding binding, String selectionDigest)
            throws IOException {
        Path file = plans(player).resolve(binding.summon() + ".nbt");
        Path log = root(player).resolve(binding.summon() + ".log");
        if (!player.m_20148_().equals(binding.player()) || !Files.isRegularFile(file) || !Files.isRegularFile(log))
            return null;
        CompoundTag plan = NbtIo.m_128937_(file.toFile());
        if (!plan.m_128403_("Transaction") || !binding.summon().equals(plan.m_128342_("Transaction"))
                || !plan.m_128403_("Owner") || !player.m_20148_().equals(plan.m_128342_("Owner"))
                || !binding.profile().equals(plan.m_128461_("Profile"))
                || !selectionDigest.equals(plan.m_128461_("Selection")) || plan.m_128441_("Booking")) return null;
        String last = WishReview.lastRecord(log);
        // Only a record written after a saved action may be continued; HANDLER_RETURNED means the
        // native handler already ran to its end.
        if (!last.startsWith("PLAYER_SAVED ") && !last.startsWith("RETURNED ") && !last.startsWith("CONTINUED "))
            return null;
        int actions = savedActions(log);
        return actions < 1 ? null : new Continuation(last, actions, new WishSettlement(player, file, plan));
    }

    /**
     * The action of the last PLAYER_SAVED record, or -1 when none exists or an action started
     * after it. For "STARTED 2 …", "PLAYER_SAVED action=2 …", "RETURNED 2 …" this gives 2.
     */
    private static int savedActions(Path log) throws IOException {
        List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.startsWith("STARTED ")) return -1;
            if (line.startsWith("PLAYER_SAVED action=")) {
                String action = line.substring("PLAYER_SAVED action=".length()).split(" ", 2)[0];
                return action.matches("[0-9]{1,9}") ? Integer.parseInt(action) : -1;
            }
        }
        return -1;
    }

    /** True with a settlement in the active journal; only then is every action checkpointed. */
    static boolean checkpointEachAction() {
        WishJournal journal = WishJournal.current();
        return journal != null && journal.settlement != null;
    }

    /**
     * Journals without a settlement (Noea, Ultra) checkpoint only the last action of a wish, which
     * is the only place they ask.
     */
    static boolean atFinalAction(WishJournal journal) {
        return journal.settlement == null || journal.sequence() >= journal.settlement.plan.m_128451_("Actions");
    }

    /** DragonMineZ stats are compared in the saved copies only while they are saved with the player. */
    static boolean verifiesNativeStats(WishJournal journal) {
        return journal.settlement != null && journal.settlement.plan.m_128471_("NativeStats") && !externalStats();
    }

    static boolean verifiesUltraRpg(WishJournal journal) {
        return journal.settlement != null && journal.settlement.plan.m_128471_("UltraRpg");
    }

    /** DragonMineZ 2.2.1 keeps the stats in its own backend unless that backend is NBT. */
    private static boolean externalStats() {
        return dmz221() && !WishStorage221.storesStatsInPlayer();
    }

    private static boolean dmz221() {
        return ModList.get().getModContainerById("dragonminez")
                .map(mod -> mod.getModInfo().getVersion().toString().equals("2.2.1")).orElse(false);
    }

    /** The plan changes only once the changed copy is on disk. */
    private void update(Consumer<CompoundTag> change) throws IOException {
        CompoundTag next = plan.m_6426_();
        change.accept(next);
        atomicNbt(file, next);
        plan = next;
    }

    private void checkJournal(WishJournal journal) throws IOException {
        if (!journal.transaction().equals(plan.m_128342_("Transaction")))
            throw new IOException("Wish settlement belongs to another journal");
    }

    /** Runs right after STARTED; an outcome of an earlier action is dropped. */
    void enterReward(WishJournal journal) throws IOException {
        checkJournal(journal);
        update(next -> {
            next.m_128405_("Entered", journal.sequence());
            next.m_128473_("Evaluated");
        });
    }

    /** Kept with its start record, which recovery matches against the journal, before the player is saved. */
    void recordOutcome(WishJournal journal, CompoundTag outcome) throws IOException {
        checkJournal(journal);
        if (plan.m_128451_("Entered") != journal.sequence())
            throw new IOException("Wish outcome for an action that was not entered");
        CompoundTag evaluated = outcome.m_6426_();
        evaluated.m_128359_("StartRecord", journal.actionStart);
        update(next -> next.m_128365_("Evaluated", evaluated));
    }

    /**
     * DragonMineZ stats held by a 2.2.1 backend other than NBT are written there with the receipt
     * and read back before the action counts as saved.
     */
    void confirmExternal(ServerPlayer player, CompoundTag receipt) throws IOException {
        if (!plan.m_128471_("NativeStats") || !externalStats()) return;
        String mode = WishStorage221.mode();
        WishStorageWrite221.flush(player, receipt, null, saved -> WishBackendSnapshot.expected(mode, saved));
    }

    /**
     * The fee for the first booking of this wish's own cooldown key, or null when this thread
     * settles no wish, the wish already booked, or the key belongs to another ball set or player.
     */
    public static CompoundTag payment(String key, long newDeadline) {
        WishJournal journal = WishJournal.current();
        WishSettlement settlement = journal == null ? null : journal.settlement;
        if (settlement == null || settlement.plan.m_128441_("Booking")) return null;
        String set = Clock.set(settlement, key);
        if (set == null) return null;
        CompoundTag plan = settlement.plan;
        CompoundTag payment = new CompoundTag();
        payment.m_128362_("Transaction", plan.m_128342_("Transaction"));
        payment.m_128362_("Owner", plan.m_128342_("Owner"));
        payment.m_128359_("Profile", plan.m_128461_("Profile"));
        payment.m_128359_("Key", key);
        payment.m_128356_("Deadline", newDeadline);
        payment.m_128405_("Actions", plan.m_128451_("Actions"));
        payment.m_128359_("Set", set);
        return payment;
    }

    /**
     * Written ahead of the ledger's payment, so recovery can restore or keep the booking. A write
     * failure aborts the booking.
     */
    public static void recordBooking(CompoundTag payment, long previousDeadline, CompoundTag previousPayment,
                                     CompoundTag ledgerSave) {
        WishJournal journal = WishJournal.current();
        WishSettlement settlement = journal == null ? null : journal.settlement;
        if (settlement == null || !payment.m_128403_("Transaction")
                || !payment.m_128342_("Transaction").equals(settlement.plan.m_128342_("Transaction")))
            throw new IllegalStateException("Wish cooldown booking without its settlement");
        CompoundTag booking = new CompoundTag();
        booking.m_128365_("Fee", payment.m_6426_());
        booking.m_128356_("PreviousDeadline", previousDeadline);
        booking.m_128365_("PreviousFee", previousPayment.m_6426_());
        booking.m_128365_("Ledger", ledgerSave.m_6426_());
        try {
            settlement.update(next -> next.m_128365_("Booking", booking));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /**
     * After HANDLER_RETURNED. Commits only when every planned action ran and was saved; a booked
     * cooldown is saved with its fee first. A failure leaves the journal open for recovery or
     * review.
     */
    public static void finish(ServerPlayer player, WishJournal journal) throws IOException {
        if (journal == null) return;
        WishSettlement settlement = journal.settlement;
        if ((journal.sequence() > 0 && !journal.playerSaved) || !atFinalAction(journal))
            throw new IOException("Wish settlement incomplete after action " + journal.sequence());
        if (settlement != null) settlement.saveCooldown(player);
        journal.append(COMMITTED);
        if (settlement != null) Files.deleteIfExists(settlement.file);
    }

    private void saveCooldown(ServerPlayer player) throws IOException {
        if (plan.m_128441_("Booking") && !Clock.put(player, plan.m_128469_("Booking"), true))
            throw new IOException("Wish cooldown changed before commit");
    }

    /**
     * Goes through this player's plans. Plans of another character wait; failures are logged and
     * the plan is kept for the next login.
     */
    static void recover(ServerPlayer player) {
        if (dmz221() && Storage.loadPending(player)) {
            waiting.add(player);
            return;
        }
        Path directory = plans(player);
        if (!Files.isDirectory(directory)) return;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> listed = Files.newDirectoryStream(directory, "*.nbt")) {
            listed.forEach(files::add);
        } catch (IOException failure) {
            warn(player, directory, failure);
            return;
        }
        for (Path file : files) {
            try {
                recover(player, file);
            } catch (IOException | RuntimeException failure) {
                warn(player, file, failure);
            }
        }
    }

    /**
     * No journal: the reservation was never written. Closed journal: nothing left to do. No action
     * started (the plan is ready, or the reservation failed before that): the booking is undone and
     * the journal aborted, so the scope is free and the summon can be wished again.
     * Otherwise an interrupted action is merged into every saved copy; once the last action is
     * saved, whether the handler returned or not, the commit is repeated, after booking the ball
     * set's cooldown where the handler stopped before dmzrealtime booked it.
     */
    private static void recover(ServerPlayer player, Path file) throws IOException {
        CompoundTag plan = NbtIo.m_128937_(file.toFile());
        if (!plan.m_128403_("Transaction") || !plan.m_128403_("Owner")
                || !file.getFileName().toString().equals(plan.m_128342_("Transaction") + ".nbt")
                || !player.m_20148_().equals(plan.m_128342_("Owner")))
            throw new IOException("Wish plan has the wrong identity");
        if (!plan.m_128461_("Profile").equals(WishMenuBinding.profile(player))) return;
        UUID tx = plan.m_128342_("Transaction");
        Path log = root(player).resolve(tx + ".log");
        if (!Files.isRegularFile(log)) {
            Files.delete(file);
            return;
        }
        String last = WishReview.lastRecord(log);
        if (WishReview.isClosed(last)) {
            Files.delete(file);
        } else if (last.equals("PLAN_READY_NO_ACTION_STARTED") || last.startsWith("RESERVED ") || last.startsWith("RESUMED ")) {
            // A ledger that moved past this booking is left for review.
            if (plan.m_128441_("Booking") && !Clock.put(player, plan.m_128469_("Booking"), false)) return;
            WishJournal.appendExisting(log, tx, "ABORTED_BEFORE_REWARD " + plan.m_128461_("Scope"));
            Files.delete(file);
            LoggerFactory.getLogger("BetterDragonBalls").info("Aborted unstarted wish on summon {}", tx);
        } else {
            if (!last.equals("HANDLER_RETURNED")) WishSaveMerge.recover(player, plan, log, last);
            if (savedActions(log) != plan.m_128451_("Actions")) return;
            WishSettlement settlement = new WishSettlement(player, file, plan);
            if (!last.equals("HANDLER_RETURNED") && !plan.m_128441_("Booking") && ModList.get().isLoaded("dmzrealtime"))
                Clock.book(settlement, log);
            settlement.saveCooldown(player);
            WishJournal.appendExisting(log, tx, COMMITTED);
            Files.delete(file);
            LoggerFactory.getLogger("BetterDragonBalls").info("Committed returned wish on summon {}", tx);
        }
    }

    /** DragonMineZ 2.2.1 has applied the player's loaded storage; recovery that waited runs next. */
    public static void nativeLoaded(ServerPlayer player, CompoundTag data) {
        if (waiting.remove(player)) player.f_8924_.execute(() -> recover(player));
    }

    private static void warn(ServerPlayer player, Path plan, Exception failure) {
        LoggerFactory.getLogger("BetterDragonBalls").warn("Cannot recover wish plan {} for {}", plan, player.m_20148_(), failure);
    }

    /** Its DragonMineZ 2.2.1 type is reached only after the version check. */
    private static final class Storage {
        static boolean loadPending(ServerPlayer player) {
            return StorageManager.isLoadPending(player);
        }
    }

    /** Its dmzrealtime types are reached only from the ledger hooks, from plans holding a booking and from recovery with dmzrealtime. */
    private static final class Clock {
        /**
         * The lowercase ball set name when key is the owner's key of the set the dragon belongs to,
         * for example "earth" for set "earth" or "dragonminez:earth".
         */
        static String set(WishSettlement settlement, String key) {
            BallSet set = ballSet(settlement);
            CooldownData data = CooldownData.get(settlement.player.f_8924_);
            return set != null && key.equals(data.key(set, settlement.player.m_20148_()))
                    ? set.name().toLowerCase(Locale.ROOT) : null;
        }

        private static BallSet ballSet(WishSettlement settlement) {
            String wanted = settlement.plan.m_128461_("Set");
            wanted = wanted.substring(wanted.indexOf(':') + 1);
            for (BallSet set : BallSet.values()) if (set.name().equalsIgnoreCase(wanted)) return set;
            return null;
        }

        /**
         * Starts the plan's set cooldown as the handler does, under the plan's journal, so the ledger
         * hook records the booking with its fee. A set whose booking is not recorded keeps the
         * journal open.
         */
        static void book(WishSettlement settlement, Path log) throws IOException {
            BallSet set = ballSet(settlement);
            if (set == null) return;
            try (WishJournal journal = WishJournal.openProviderClaim(log, settlement.plan.m_128342_("Transaction"))) {
                journal.settlement = settlement;
                Cooldowns.begin(settlement.player, set);
            }
            if (!settlement.plan.m_128441_("Booking")) throw new IOException("Wish cooldown not booked");
        }

        /**
         * Puts the booked key at its fee (keep) or back at the state before it, then saves and
         * verifies the ledger file. False, writing nothing, when the key holds neither state.
         */
        static boolean put(ServerPlayer player, CompoundTag booking, boolean keep) throws IOException {
            CooldownData data = CooldownData.get(player.f_8924_);
            CompoundTag fee = booking.m_128469_("Fee"), previous = booking.m_128469_("PreviousFee");
            String key = fee.m_128461_("Key");
            CompoundTag current = data.m_7176_(new CompoundTag()).m_128469_("BetterDragonBallsPayments").m_128469_(key);
            boolean booked = data.deadline(key) == fee.m_128454_("Deadline") && fee.equals(current);
            boolean before = data.deadline(key) == booking.m_128454_("PreviousDeadline") && previous.equals(current);
            if (!booked && !before) return false;
            if (booked != keep) {
                data.setDeadline(key, keep ? fee.m_128454_("Deadline") : booking.m_128454_("PreviousDeadline"));
                ((PaymentStore) data).betterballs$restorePayment(key, keep ? fee : previous);
            }
            WishProviderCheckpoint.save(player.f_8924_, Map.of("dmz_realtime_cooldowns", data));
            return true;
        }
    }
}
