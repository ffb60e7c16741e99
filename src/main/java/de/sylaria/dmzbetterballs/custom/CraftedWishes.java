/*
 * Inserts configured personal wishes into the native Namekian wish board and carries them through
 * the native grant. board clones a personal native row for each provider entry under a fresh
 * random id and stores a per-player menu snapshot. choose checks a submitted pick list against
 * that snapshot, rewrites crafted picks into native slot picks, saves a checkpoint and runs the
 * native choose with a thread-local batch set. While that runs, grant is called per slot and
 * reserves a journal, a slot marker and a ledger claim, and acceptedSlot checkpoints the most
 * recent reserved slot.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.nballs.NballsData;
import com.dmzultra.nballs.NballsSet;
import com.dmzultra.nballs.wish.NballsWishData;
import com.dmzultra.nballs.wish.NballsWishGrants;
import com.dmzultra.nballs.wish.NballsWishNet;
import com.dmzultra.nballs.wish.NballsWishRules;
import com.dmzultra.nballs.wish.NballsWishService;

import de.sylaria.dmzbetterballs.mixin.compat.ultra.CraftedListenerAccess;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** Composes configured wishes into native Namekian wish slots. */
public final class CraftedWishes {
    public static final String PROVIDER = "dmzultra:crafted_namekian";
    /**
     * Only native rows with these ids can serve as templates for crafted rows; board skips an
     * entry with any other base.
     */
    private static final Set<String> PERSONAL = Set.of("nb_senzu", "nb_materials");
    /**
     * Per-player menu snapshots from the last board call, weakly keyed by player; choose removes
     * the entry before running the grant, so one menu serves one submission.
     */
    private static final Map<ServerPlayer, Menu> menus = new WeakHashMap<>();
    /**
     * Set only while the native choose call inside choose runs, so grant and acceptedSlot on the
     * same thread can find the batch; null means the current grant is not part of a crafted
     * submission.
     */
    private static final ThreadLocal<Batch> executing = new ThreadLocal<>();
    /**
     * Identity-based set of the listeners passed through nativeListener; choose refuses crafted
     * picks unless every listener the native service reports is in this set.
     */
    private static final Set<NballsWishService.Granted> nativeListeners = Collections
            .synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Returns the same listener so registration can wrap the listener where it is created.
     */
    public static NballsWishService.Granted nativeListener(NballsWishService.Granted listener) {
        nativeListeners.add(listener);
        return listener;
    }

    /**
     * Snapshot of set, session, summoner identity, profile and catalog hashes; record equality
     * compares every component, so a change to any of them between board and choose fails the
     * equals check in choose.
     */
    private record Binding(UUID set, int epoch, int tier, int used, UUID summoner, UUID account, UUID character,
            String profile, List<String> catalog) {}
    private record Offer(String nativeId, ConfiguredWish wish) {}
    /**
     * custom maps random wire ids to offers; visible holds the ids of every row, native or
     * crafted, that was open when the board was built.
     */
    private record Menu(Binding binding, Map<String, Offer> custom, Set<String> visible) {}
    /**
     * Per-submission state shared between choose and grant. rewards and quotes are identity maps
     * keyed by the Pick objects built in choose, so only those exact instances match; journal,
     * claim and transaction are created by the first crafted grant, and failed makes every later
     * grant in the batch refuse.
     */
    private static final class Batch {
        final Menu menu;
        final Map<NballsWishNet.Pick, ConfiguredWish> rewards = new IdentityHashMap<>();
        final Map<NballsWishNet.Pick, CompoundTag> quotes = new IdentityHashMap<>();
        final List<String> ids = new ArrayList<>(), definitions = new ArrayList<>();
        final List<Integer> reservedSlots = new ArrayList<>();
        WishJournal journal; UltraWishClaim claim; UUID transaction; boolean failed;
        Batch(Menu menu) { this.menu = menu; }
    }

    public static void invalidate(ServerPlayer player) { menus.remove(player); }

    /**
     * Checkpoints the last slot in reservedSlots, the most recently reserved one; it does nothing
     * outside a batch or before the first crafted grant, and rethrows an IOException unchecked.
     */
    public static void acceptedSlot(ServerPlayer player) {
        Batch batch = executing.get();
        if (batch == null || batch.claim == null || batch.reservedSlots.isEmpty()) return;
        try {
            batch.claim.craftedSlotReturned(player, batch.reservedSlots.get(batch.reservedSlots.size() - 1), batch.journal);
        } catch (IOException error) {
            throw new UncheckedIOException("Failed to checkpoint the accepted native wish slot", error);
        }
    }

    /**
     * Each provider entry becomes its definition hash, or a "disabled/id/replaces" marker when it
     * has no wish, so enabling, disabling or editing an entry changes the binding.
     */
    private static Binding binding(ServerPlayer player, NballsSet set, NballsWishData.Session session) {
        List<String> catalog = WishDefinitions.forProvider(PROVIDER).stream()
                .map(entry -> entry.wish() == null ? "disabled/" + entry.id() + "/" + entry.replaces()
                        : entry.wish().definitionHash).toList();
        return new Binding(set.setId, session.epoch, set.tier, session.used, session.summoner,
                session.summonerAccount, session.summonerCharacter, WishMenuBinding.profile(player),
                catalog);
    }

    public static void board(ServerPlayer player, NballsSet set, NballsWishData.Session session, CompoundTag board) {
        List<WishDefinitions.ProviderEntry> entries = WishDefinitions.forProvider(PROVIDER);
        if (entries.isEmpty()) { menus.remove(player); return; }
        ListTag rows = board.m_128437_("Wishes", 10);
        HashMap<String, CompoundTag> templates = new HashMap<>();
        // Templates are copied before any row is edited, so crafted rows clone unmodified native
        // rows and the id collision check sees native ids only.
        for (Tag tag : rows) { CompoundTag row = (CompoundTag) tag; templates.put(row.m_128461_("Id"), row.m_6426_()); }

        HashMap<String, Offer> custom = new HashMap<>();
        for (WishDefinitions.ProviderEntry entry : entries) {
            String base = entry.replaces().isEmpty() ? "nb_senzu" : entry.replaces();
            CompoundTag original = templates.get(base);
            // An entry is skipped when its base is not personal, the base row is missing, its
            // Chooser value is nonzero, or a native row already uses the entry's id; an entry
            // without replaces is based on nb_senzu and appended at the end.
            if (!PERSONAL.contains(base) || original == null || original.m_128451_("Chooser") != 0
                    || templates.containsKey(entry.id())) continue;
            int at = rows.size();
            // A replacing entry takes the position of the native row it replaces.
            if (!entry.replaces().isEmpty()) {
                // If no row matches, at stays at the end of the list.
                for (int i = 0; i < rows.size(); i++) if (rows.m_128728_(i).m_128461_("Id").equals(base)) { at = i; rows.remove(i); break; }
            }
            // A disabled entry still removes the native row it replaces but adds no crafted row.
            ConfiguredWish wish = entry.wish(); if (wish == null) continue;
            CompoundTag row = original.m_6426_();
            // A fresh random id per board means ids from an earlier board are absent from the new
            // visible set and are refused after a reopen.
            String wireId = UUID.randomUUID().toString();
            row.m_128359_("Id", wireId);
            row.m_128359_("Name", wish.getName());
            row.m_128359_("Desc", wish.getDescription());
            row.m_128473_("Lines");
            // Ineligible wishes stay listed but closed, which also keeps their ids out of visible.
            if (!wish.eligible(player)) { row.m_128379_("Open", false);
                row.m_128359_("Why", Component.Serializer.m_130703_(Component.m_237113_("Wish requirements are not met."))); }
            rows.add(at, row); custom.put(wireId, new Offer(base, wish));
        }
        HashSet<String> visible = new HashSet<>();
        // visible covers native rows too, so choose rejects any pick whose id was not open on this
        // board.
        for (Tag tag : rows) { CompoundTag row = (CompoundTag) tag; if (row.m_128471_("Open")) visible.add(row.m_128461_("Id")); }
        menus.put(player, new Menu(binding(player, set, session), Map.copyOf(custom), Set.copyOf(visible)));
    }

    public static void choose(ServerPlayer player, UUID setId, int epoch, List<NballsWishNet.Pick> picks, boolean farewell) {
        NballsWishData data = NballsWishData.get(player.f_8924_);
        NballsSet set = NballsData.get(player.f_8924_).set(setId);
        NballsWishData.Session session = data.session(setId);
        // Requests from a non-summoner, for a stale epoch, with no picks, or for an unknown set or
        // session go straight to the native service.
        if (set == null || session == null || !player.m_20148_().equals(session.summoner)
                || session.epoch != epoch || picks.isEmpty()) { NballsWishService.choose(player, setId, epoch, picks, farewell); return; }
        Menu menu = menus.get(player);
        try {
            WishMenuBinding.checkedScope(player, WishMenuBinding.profile(player), PROVIDER, setId.toString());
            if (menu == null && WishDefinitions.forProvider(PROVIDER).isEmpty()) {
                NballsWishService.choose(player, setId, epoch, picks, farewell);
                return;
            }
            // A missing menu, a changed binding, or a call while a batch is already running on
            // this thread is rejected and the player is asked to reopen.
            if (menu == null || !menu.binding.equals(binding(player, set, session)) || executing.get() != null) {
                player.m_213846_(Component.m_237113_("Reopen the wish menu for your active character.")); return;
            }
            Batch batch = new Batch(menu); ArrayList<NballsWishNet.Pick> nativePicks = new ArrayList<>(); ArrayList<ConfiguredWish> wishes = new ArrayList<>();
            for (NballsWishNet.Pick pick : picks) {
                Offer offer = menu.custom.get(pick.wish());
                // Visibility is checked before the custom lookup, so closed crafted rows and
                // unknown ids are both refused.
                if (!menu.visible.contains(pick.wish())) { player.m_213846_(Component.m_237113_("That wish is unavailable.")); return; }
                if (offer == null) { nativePicks.add(pick); continue; }
                if (!pick.targets().isEmpty() || !pick.dest().isEmpty() || !offer.wish.eligible(player)) {
                    player.m_213846_(Component.m_237113_("The personal wish requirements are not met.")); return;
                }
                // Details are server-owned; the compatibility payload only selects a slot.
                NballsWishNet.Pick nativePick = new NballsWishNet.Pick(offer.nativeId, List.of(), "");
                // This new Pick is the object grant receives back through the native service, so
                // rewards and quotes are found by identity.
                batch.rewards.put(nativePick, offer.wish); wishes.add(offer.wish); batch.ids.add(offer.wish.stableId);
                nativePicks.add(nativePick); batch.definitions.add(offer.wish.definitionJson);
            }
            // Indices 0 to n-1 pass every crafted wish to the fit check together.
            if (!ConfiguredWish.itemsFit(player, wishes, IntStream.range(0, wishes.size()).boxed().toList())) {
                player.m_213846_(Component.m_237113_("Check your inventory space and character stat limits."));
                return;
            }
            UltraWishPreparation preparation = UltraWishClaim.prepareRewards(player, wishes);
            if (preparation.requiresNewMenu()) { invalidate(player); NballsWishService.open(player); return; }
            List<CompoundTag> quotes = preparation.quotes();
            // A null quote list ends the submission without a message.
            if (quotes == null) return;
            int quoted = 0;
            // Quotes are used in the order crafted picks appear: with picks [native, crafted A,
            // crafted B], A gets quotes[0] and B gets quotes[1].
            for (NballsWishNet.Pick nativePick : nativePicks) {
                if (batch.rewards.containsKey(nativePick)) batch.quotes.put(nativePick, quotes.get(quoted++));
            }
            // A batch with only native picks skips the listener check.
            if (!wishes.isEmpty() && !nativeListeners.containsAll(CraftedListenerAccess.bdb$listeners())) {
                player.m_213846_(Component.m_237115_("message.dmzbetterdragonballs.crafted_listener"));
                LoggerFactory.getLogger("BetterDragonBalls").warn(
                        "Unregistered transaction contract for native Granted listener. Crafted set {} slot {} still available",
                        setId, session.used + 1);
                return;
            }
            // Checkpoint the wish data before the native grant runs.
            if (!wishes.isEmpty()) WishProviderCheckpoint.save(player.f_8924_, Map.of(
                    "dmzultra_nballs", NballsData.get(player.f_8924_), "dmzultra_nballs_wishes", data));
            // Removing the menu before the native call keeps it single-use even if the grant
            // fails.
            menus.remove(player);
            executing.set(batch);
            try {
                NballsWishService.choose(player, setId, epoch, nativePicks, farewell);
                // nativeReturned runs only when at least one crafted slot was reserved; the
                // finally block clears the thread-local and closes the journal whether the native
                // call returns or throws.
                if (batch.claim != null && !batch.reservedSlots.isEmpty()) batch.claim.nativeReturned(player, batch.journal);
            } finally {
                executing.remove();
                if (batch.journal != null) batch.journal.close();
            }
        } catch (IOException error) {
            LoggerFactory.getLogger("BetterDragonBalls").error("Crafted wish for set {} requires review", setId, error);
            player.m_213846_(Component.m_237113_("Contact a server administrator about this wish."));
        }
    }

    public static NballsWishGrants.Result grant(ServerPlayer player, NballsSet set, NballsWishData data,
            NballsWishNet.Pick pick, int slot) {
        Batch batch = executing.get(); NballsWishData.Session session = data.session(set.setId);
        // Without a session, a pick inside a batch is refused while one outside a batch is left
        // unhandled.
        if (session == null) return batch == null ? null : refused();
        // A slot whose marker exists, or cannot be ruled out, is refused.
        WishServerRun serverRun = WishServerRun.get(player.f_8924_);
        Path marker = serverRun.craftedSlot(set.setId, session.epoch, slot);
        // Files.notExists is false both when the marker exists and when its existence cannot be
        // determined; the check runs before the batch test, so it also refuses native picks
        // outside any batch.
        if (!Files.notExists(marker)) {
            if (batch != null) batch.failed = true;
            return refused();
        }
        if (batch == null) return null;
        // After one failure every later slot of the same batch is refused.
        if (batch.failed) return refused();
        // Native picks within a batch are not keys in rewards and return null.
        ConfiguredWish wish = batch.rewards.get(pick); if (wish == null) return null;
        Binding expected = batch.menu.binding;
        NballsWishData.Receipt receipt = data.receiptOf(set.setId, expected.epoch, slot);
        try {
            // The slot's receipt must belong to the bound character and account and name the same
            // native wish id, and the wish must still be eligible.
            if (!set.setId.equals(expected.set) || session.epoch != expected.epoch || receipt == null
                    || !Objects.equals(receipt.character(), expected.character)
                    || !Objects.equals(receipt.account(), expected.account)
                    || !pick.wish().equals(receipt.wish()) || !wish.eligible(player))
                throw new IllegalStateException("Crafted wish receipt or eligibility changed");
            // The journal and claim are created once, by the first crafted slot of the batch, and
            // shared by later slots.
            if (batch.journal == null) {
                String scope = WishMenuBinding.checkedScope(player, expected.profile, PROVIDER, set.setId.toString());
                // A name-based UUID of provider, set, epoch and first slot, so the same slot
                // always yields the same transaction id.
                batch.transaction = UUID.nameUUIDFromBytes((PROVIDER + "/" + set.setId + "/" + expected.epoch
                        + "/" + slot).getBytes(StandardCharsets.UTF_8));
                batch.journal = serverRun.reserve(scope, batch.transaction, "player=" + player.m_20148_()
                        + " profile=" + expected.profile + " provider=" + PROVIDER + " set=" + expected.set
                        + " epoch=" + expected.epoch + " firstSlot=" + slot + " picks=" + batch.ids
                        + " definitions=" + batch.definitions);
                batch.journal.selections(batch.ids);
                // Records the set, account, character and counters as bound before any crafted
                // slot, plus the full saved set state.
                CompoundTag original = new CompoundTag();
                original.m_128362_("Set", expected.set); original.m_128362_("Account", expected.account);
                original.m_128362_("Character", expected.character); original.m_128356_("Serial", set.serial);
                original.m_128405_("Tier", set.tier); original.m_128405_("Granted", set.wishesGranted);
                original.m_128405_("Allowed", session.total); original.m_128405_("UsedBefore", expected.used);
                original.m_128365_("SetState", set.save());
                batch.claim = UltraWishClaim.create(player, batch.transaction, PROVIDER, expected.epoch, original);
            }
            batch.journal.validateWith(() -> {
                // Rebuilds the live binding and compares everything except the used count, which
                // changes as slots are granted.
                Binding live = binding(player, set, session);
                if (!expected.profile.equals(live.profile) || !expected.catalog.equals(live.catalog)
                        || !expected.summoner.equals(player.m_20148_())
                        || !Objects.equals(expected.character, live.character)
                        || !Objects.equals(expected.account, live.account)
                        || expected.tier != live.tier || expected.epoch != live.epoch)
                    throw new IllegalStateException("Crafted wish menu changed during grant");
            });
            String run = NballsWishRules.run(set.setId, expected.epoch, slot, pick.wish());
            WishJournal.reserveSlot(marker, batch.transaction);
            if (!batch.claim.reserve(player, wish, run, pick.wish(), slot, batch.quotes.get(pick)))
                throw new IllegalStateException("Ultra ledger declined wish");
            batch.reservedSlots.add(slot);
            return new NballsWishGrants.Result(NballsWishGrants.Outcome.GIVEN, Component.m_237115_(wish.getName()));
        } catch (RuntimeException | IOException error) {
            batch.failed = true;
            LoggerFactory.getLogger("BetterDragonBalls").error("Crafted wish set={} epoch={} slot={}",
                    set.setId, expected.epoch, slot, error); return refused();
        }
    }

    private static NballsWishGrants.Result refused() {
        return new NballsWishGrants.Result(NballsWishGrants.Outcome.REFUSED,
                Component.m_237113_("Crafted wish interrupted. Contact a server administrator."));
    }

    private CraftedWishes() {}
}
