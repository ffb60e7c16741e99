/*
 * Carries a paid Noea wish from binding to settlement across saves and reconnects. bind confirms
 * the dragon and its single reserved summoning token are already in native entity storage and
 * builds a binding tag. persist writes that tag per player and summon, while a journal at
 * transactions/<summon>.log tracks the wish's progress. login queues a player's pending bindings,
 * and tick works through them, either settling a saved fee, completing the cost on a loaded
 * dragon, or loading the dragon's chunk and waiting. WAITING and REQUESTED hold this per-player
 * state and are cleared together.
 */
package de.sylaria.dmzbetterballs.compat.noea;

import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.entity.SuperShenronEntity;

import de.sylaria.dmzbetterballs.custom.ConfiguredWish;
import de.sylaria.dmzbetterballs.custom.WishJournal;
import de.sylaria.dmzbetterballs.custom.WishMenuBinding;
import de.sylaria.dmzbetterballs.custom.WishPlayerCheckpoint;
import de.sylaria.dmzbetterballs.custom.WishSettlement;
import de.sylaria.dmzbetterballs.mixin.NoeaEntityStoreLevel;
import de.sylaria.dmzbetterballs.mixin.NoeaEntityStoreManager;
import de.sylaria.dmzbetterballs.mixin.NoeaEntityStoreWorker;
import de.sylaria.dmzrealtime.core.BallSet;
import de.sylaria.dmzrealtime.core.CooldownData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;

import org.slf4j.LoggerFactory;

final class NoeaPaidWish {
    /**
     * Journal record for entering the cost phase; ready accepts it only directly after the final
     * RETURNED record.
     */
    private static final String COST = "NOEA_NATIVE_COST_ENTERED";
    /**
     * Later cost-phase records; settleSavedFee goes on only when the last complete record is one
     * of these two.
     */
    static final String NATIVE_WRITE = "NOEA_NATIVE_COST_WRITING", DECIDED = "NOEA_FEE_DECIDED";
    /**
     * Chunk ticket keyed by summon UUID, added by tick to load a dragon's chunk.
     */
    private static final TicketType<UUID> TICKET =
        TicketType.m_9465_("better_dragon_balls_noea_cost", UUID::compareTo, 100);
    /**
     * Pending binding files per player, filled by login and drained by tick; weak keys let an
     * entry go once its player object is no longer referenced.
     */
    private static final WeakHashMap<ServerPlayer, List<Path>> WAITING = new WeakHashMap<>();
    /**
     * Per player and summon, the tick of the first chunk request, used for the give-up check in
     * tick.
     */
    private static final WeakHashMap<ServerPlayer, Map<UUID, Integer>> REQUESTED = new WeakHashMap<>();


    /**
     * Returns null when this is not a paid Noea wish here: another mod version, an action type
     * outside item, xp, xp_levels and health, or no ReservedToken. Throws when it is one but
     * cannot be paid. For example, two matching stacks with Count 1 each give reserved 2 and
     * throw, as does having none.
     */
    static CompoundTag bind(ServerPlayer p, SuperShenronEntity d, ConfiguredWish wish, String profile) throws IOException {
        // Paid wishes are only bound against Noea Bosses 1.2.2
        if (ModList.get().getModContainerById("noeabosses")
            .filter(c -> c.getModInfo().getVersion().toString().equals("1.2.2")).isEmpty()) {
            return null;
        }
        if (!Set.of("item", "xp", "xp_levels", "health").containsAll(wish.actionTypes)) return null;
        String token = d.m_20240_(new CompoundTag()).m_128461_("ReservedToken");
        if (token.isEmpty()) return null;
        int reserved = 0;
        // Sums Count over stacks of the summon item whose NoeaWishToken equals the dragon's token.
        for (Tag tag : p.m_20240_(new CompoundTag()).m_128437_("Inventory", 10)) {
            CompoundTag stack = (CompoundTag) tag;
            if ("noeabosses:super_shenron_summon".equals(stack.m_128461_("id"))
                && token.equals(stack.m_128469_("tag").m_128461_("NoeaWishToken"))) reserved += stack.m_128445_("Count");
        }
        if (reserved != 1) throw new IOException("Noea needs one uniquely reserved summoning token before paying this wish");
        ChunkPos pos = d.m_146902_();
        NoeaEntityStoreManager store = (NoeaEntityStoreManager) ((NoeaEntityStoreLevel) p.m_284548_()).betterballs$entityManager();
        // Fails unless entity storage is backed by the worker accessor and accepts a save of the
        // dragon's chunk.
        if (!(store.betterballs$storage() instanceof NoeaEntityStoreWorker live)
            || !store.betterballs$saveChunk(pos.m_45588_(), saved -> {})) {
            throw new IOException("Original Noea entity chunk is not ready to save");
        }
        IOWorker worker = live.betterballs$entityWorker();
        // Both worker calls are joined, so the server thread blocks here until the chunk has been
        // read back.
        worker.m_182498_(true).join();
        CompoundTag chunk = worker.m_156587_(pos).join().orElseThrow(() -> new IOException("No saved Noea entity chunk"));
        // The dragon and its reservation must already be on disk before the wish is paid
        boolean written = chunk.m_128437_("Entities", 10).stream().map(CompoundTag.class::cast)
            .anyMatch(e -> e.m_128461_("id").equals("noeabosses:super_shenron") && e.m_128403_("UUID")
                && d.m_20148_().equals(e.m_128342_("UUID")) && e.m_128403_("Owner")
                && p.m_20148_().equals(e.m_128342_("Owner")) && token.equals(e.m_128461_("ReservedToken"))
                && !e.m_128471_("Granted") && e.m_128451_("DepartureTick") < 0);
        if (!written) throw new IOException("Original Noea dragon and reservation were not written by native entity storage");
        // The binding holds what tick needs to find the dragon again and match it to this player,
        // profile, dimension and wish; Actions is the count ready checks in the journal.
        CompoundTag binding = new CompoundTag();
        binding.m_128362_("Summon", d.m_20148_());
        binding.m_128362_("Owner", p.m_20148_());
        binding.m_128359_("Profile", profile);
        binding.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString());
        binding.m_128356_("Position", d.m_20183_().m_121878_());
        binding.m_128359_("Token", token);
        binding.m_128359_("Wish", wish.stableId);
        binding.m_128359_("Definition", wish.definitionHash);
        binding.m_128405_("Actions", wish.actionTypes.size());
        return binding;
    }

    /**
     * Journals live here as <summon>.log and Noea bindings under noea/<player UUID>/.
     */
    private static Path root(ServerPlayer p) {
        return p.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data/better-dragon-balls/transactions");
    }


    /**
     * Refuses to overwrite an existing binding; Files.notExists is also false when existence
     * cannot be determined, so that case throws too.
     */
    static Path persist(ServerPlayer p, CompoundTag intent) throws IOException {
        Path root = Files.createDirectories(root(p).resolve("noea").resolve(p.m_20148_().toString()));
        Path file = root.resolve(intent.m_128342_("Summon") + ".nbt");
        if (!Files.notExists(file)) throw new IOException("Noea reservation already exists");
        WishSettlement.atomicNbt(file, intent);
        return file;
    }


    /**
     * Writes the same record as enterCost, but through the WishJournal's own append.
     */
    static void paid(WishJournal journal) throws IOException {
        journal.append(COST);
    }


    /**
     * An empty directory queues nothing, and a read error is only logged, so tick then finds no
     * list.
     */
    static void login(ServerPlayer p) {
        Path root = root(p).resolve("noea").resolve(p.m_20148_().toString());
        if (!Files.isDirectory(root)) return;
        try (var files = Files.newDirectoryStream(root, "*.nbt")) {
            List<Path> loaded = new ArrayList<>();
            files.forEach(loaded::add);
            if (!loaded.isEmpty()) WAITING.put(p, loaded);
        } catch (IOException e) {
            warn(p, e);
        }
    }


    /**
     * Runs on every twentieth tick. A binding leaves the list when it is finished, failed or given
     * up on, but its file is deleted only on success, so the next login queues it again. Bindings
     * for another profile or dimension stay queued.
     */
    static void tick(ServerPlayer p) {
        List<Path> files = WAITING.get(p);
        if (files == null || p.f_19797_ % 20 != 0) return;
        for (var it = files.iterator(); it.hasNext();) {
            Path file = it.next();
            try {
                CompoundTag binding = NbtIo.m_128937_(file.toFile());
                UUID summon = binding.m_128342_("Summon");
                // The file name and Owner must match the binding itself, so a file copied to
                // another player or summon is rejected.
                if (!file.getFileName().toString().equals(summon + ".nbt")
                    || !p.m_20148_().equals(binding.m_128342_("Owner"))) throw new IOException("Noea payment has the wrong identity");
                if (!binding.m_128461_("Profile").equals(WishMenuBinding.profile(p))
                    || !binding.m_128461_("Dimension").equals(p.m_9236_().m_46472_().m_135782_().toString())) continue;
                Path journal = root(p).resolve(summon + ".log");
                // A binding with a Fee has reached payment: a closed journal makes the file stale,
                // otherwise the saved fee is verified and committed.
                if (binding.m_128441_("Fee")) {
                    if (WishJournalRecord.closed(journal)) { Files.delete(file); it.remove(); continue; }
                    if (settleSavedFee(p, journal, binding)) Files.delete(file);
                    it.remove();
                    continue;
                }
                // The journal is not in the cost phase, so tracking stops but the file is kept.
                if (!ready(journal, binding)) { it.remove(); continue; }
                // A loaded dragon that fails any check here keeps the binding queued for the next
                // pass.
                if (p.m_284548_().m_8791_(summon) instanceof SuperShenronEntity live) {
                    if (live.isOwner(p.m_20148_()) && !live.hasGrantedWish() && !live.isDeparting()
                        && binding.m_128461_("Token").equals(live.m_20240_(new CompoundTag()).m_128461_("ReservedToken"))
                        && WishPlayerCheckpoint.providerPaymentSaved(p, summon,
                            binding.m_128461_("Profile"), binding.m_128451_("Actions"))) {
                        if (NoeaCatalog.completeCost(p, live, binding, journal)) Files.delete(file);
                        it.remove();
                    }
                } else if (!binding.m_128425_("Position", 4)) {
                    it.remove();
                } else {
                    BlockPos pos = BlockPos.m_122022_(binding.m_128454_("Position"));
                    // Farther bindings stay queued until the player is within the 102,400 limit.
                    if (p.m_20183_().m_123331_(pos) <= 102_400D) {
                        // Load the dragon's chunk once and give up if it does not appear within 100 ticks
                        Map<UUID, Integer> requested = REQUESTED.computeIfAbsent(p, ignored -> new HashMap<>());
                        // Only the first request gets null back and adds the ticket. A first
                        // request at tick 400 makes a still-missing dragon drop the binding from
                        // tick 500 on.
                        Integer started = requested.putIfAbsent(summon, p.f_19797_);
                        if (started == null) p.m_284548_().m_7726_().m_8387_(TICKET, new ChunkPos(pos), 2, summon);
                        else if (p.f_19797_ - started >= 100) it.remove();
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Any failure drops this binding for the session but keeps its file.
                warn(p, e);
                it.remove();
            }
        }
        if (files.isEmpty()) {
            WAITING.remove(p);
            REQUESTED.remove(p);
        }
    }

    private static final class WishJournalRecord {
        static boolean closed(Path file) throws IOException {
            // Closed means the wish was committed, its handler returned, or an admin reviewed it.
            String last = WishJournal.lastCompleteRecord(file);
            return last.equals("PLAYER_AND_COOLDOWN_COMMITTED") || last.equals("HANDLER_RETURNED")
                || last.startsWith("ADMIN_REVIEWED ");
        }
    }

    /**
     * Returns true only after the respawn change and fee are applied, read back from both saved
     * files, and PLAYER_AND_COOLDOWN_COMMITTED is appended. Checks before the apply step return
     * false without changing anything.
     */
    private static boolean settleSavedFee(ServerPlayer player, Path journal, CompoundTag binding) throws IOException {
        UUID summon = binding.m_128342_("Summon");
        String profile = binding.m_128461_("Profile");
        if (!Set.of(NATIVE_WRITE, DECIDED).contains(WishJournal.lastCompleteRecord(journal))) return false;
        CompoundTag fee = binding.m_128469_("Fee");
        CooldownData cooldown = CooldownData.get(player.f_8924_);
        String key = cooldown.key(BallSet.SUPER, player.m_20148_());
        // The fee must belong to this player's SUPER cooldown key, this summon, owner and profile,
        // and to the recorded clock mode and scope.
        if (!key.equals(fee.m_128461_("Key")) || !fee.m_128403_("Transaction")
            || !summon.equals(fee.m_128342_("Transaction")) || !fee.m_128403_("Owner")
            || !player.m_20148_().equals(fee.m_128342_("Owner")) || !profile.equals(fee.m_128461_("Profile"))
            || !cooldown.timeMode().name().equals(binding.m_128461_("Clock"))
            || !cooldown.scope().name().equals(binding.m_128461_("Scope"))) return false;
        Path data = player.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data");
        RespawnStore respawn = (RespawnStore) DeepSpaceSavedData.get(player.m_284548_());
        long expected = binding.m_128454_("RespawnBefore");
        long target = binding.m_128454_("RespawnAfter");
        if (!respawn.betterballs$matches(expected, target)) return false;
        CompoundTag settlements = cooldown.m_7176_(new CompoundTag()).m_128469_("BetterDragonBallsPayments");
        CompoundTag current = settlements.m_128469_(key);
        // Either the fee is already in place, or the cooldown still shows the previous deadline
        // and fee and can be rolled forward; any other state is refused.
        boolean settled = cooldown.deadline(key) == fee.m_128454_("Deadline") && fee.equals(current);
        boolean recoverable = cooldown.deadline(key) == binding.m_128454_("PreviousDeadline")
            && current.equals(binding.m_128469_("PreviousFee"));
        if (!settled && !recoverable) return false;
        // The token cost, payment checkpoint and spent token must all be confirmed before anything
        // is applied.
        if (binding.m_128441_("TokenCost") && !WishPlayerCheckpoint.recoverNoeaToken(player, summon,
            profile, binding.m_128451_("Actions"), binding.m_128469_("TokenCost"))) return false;
        if (!WishPlayerCheckpoint.providerPaymentSaved(player, summon, profile, binding.m_128451_("Actions"))
            || !WishPlayerCheckpoint.noeaTokenSpent(player, profile, binding.m_128461_("Token"))) return false;
        // Once applied, the deadline and fee are set only if not already settled, and the Noea
        // state is saved.
        respawn.betterballs$apply(expected, target);
        if (!settled) {
            cooldown.setDeadline(key, fee.m_128454_("Deadline"));
            ((WishSettlement.PaymentStore) cooldown).betterballs$restorePayment(key, fee);
        }
        NoeaCatalog.saveNoeaState(player);
        // Confirm both saved files on disk hold the settled state before closing the journal
        Path deep = data.resolve("noeabosses_deep_space.dat");
        // The deep-space file must hold the target respawn time.
        if (NbtIo.m_128937_(deep.toFile()).m_128469_("data").m_128454_("SuperDragonBallRespawnAt") != target) return false;
        Path scheduler = data.resolve("dmz_realtime_cooldowns.dat");
        if (!Files.isRegularFile(scheduler)) return false;
        CompoundTag schedule = NbtIo.m_128937_(scheduler.toFile()).m_128469_("data");
        // Both the live cooldown and the saved scheduler file must carry the fee's deadline and
        // the same fee under this key.
        if (cooldown.deadline(key) != fee.m_128454_("Deadline")
            || schedule.m_128469_("deadlines").m_128454_(key) != fee.m_128454_("Deadline")
            || !fee.equals(schedule.m_128469_("BetterDragonBallsPayments").m_128423_(key))) return false;
        // A crash before this line leaves the journal open, so a later login retries the whole
        // settlement.
        append(journal, "PLAYER_AND_COOLDOWN_COMMITTED");
        LoggerFactory.getLogger("BetterDragonBalls").info(
            "Verified already saved Noea payment {} with its original token and deadline {}",
            summon, fee.m_128454_("Deadline"));
        return true;
    }

    /**
     * Needs Actions of at least 1, a first line starting with RESERVED, and one of three tails:
     * the final RETURNED last; COST right after it; or NATIVE_WRITE after COST and RETURNED, with
     * RespawnBefore and RespawnAfter stored as type 4 tags.
     */
    private static boolean ready(Path path, CompoundTag binding) throws IOException {
        List<String> lines = Files.readAllLines(path);
        int actions = binding.m_128451_("Actions");
        if (actions < 1 || lines.isEmpty() || !lines.get(0).startsWith("RESERVED ")) {
            return false;
        }
        // With Actions 2 and Wish w this is RETURNED 2 pick=1 w 1, and the loop needs STARTED and
        // RETURNED records for 1 pick=1 w 0 and 2 pick=1 w 1, each exactly once.
        String finished = "RETURNED " + actions + " pick=1 " + binding.m_128461_("Wish")
            + " " + (actions - 1);
        String last = WishJournal.lastCompleteRecord(path);
        boolean costWriting = NATIVE_WRITE.equals(last)
            && binding.m_128425_("RespawnBefore", 4)
            && binding.m_128425_("RespawnAfter", 4)
            && lines.size() >= 3
            && COST.equals(lines.get(lines.size() - 2))
            && finished.equals(lines.get(lines.size() - 3));
        if (!finished.equals(last) && !(COST.equals(last)
            && lines.size() >= 2 && finished.equals(lines.get(lines.size() - 2)))
            && !costWriting) return false;
        // Every action must have started and returned exactly once
        for (int action = 1; action <= actions; action++) {
            String suffix = " " + action + " pick=1 " + binding.m_128461_("Wish")
                + " " + (action - 1);
            if (Collections.frequency(lines, "STARTED" + suffix) != 1
                || Collections.frequency(lines, "RETURNED" + suffix) != 1)
                return false;
        }
        return true;
    }

    /**
     * Appends COST only while the last record is still a RETURNED one, so a repeat call adds
     * nothing.
     */
    static void enterCost(Path path, CompoundTag binding) throws IOException {
        if (!ready(path, binding)) throw new IOException("Noea cost phase changed");
        if (WishJournal.lastCompleteRecord(path).startsWith("RETURNED ")) append(path, COST);
    }

    /**
     * The loop is needed because a channel write may take only part of the buffer, and force makes
     * the line durable before returning.
     */
    static void append(Path path, String value) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            ByteBuffer text = ByteBuffer.wrap((value + "\n").getBytes(StandardCharsets.UTF_8));
            while (text.hasRemaining()) channel.write(text);
            channel.force(true);
        }
    }

    private static void warn(ServerPlayer p, Exception e) {
        LoggerFactory.getLogger("BetterDragonBalls").warn("Cannot recover Noea wish for {}", p.m_20148_(), e);
    }

    private NoeaPaidWish() {}
}
