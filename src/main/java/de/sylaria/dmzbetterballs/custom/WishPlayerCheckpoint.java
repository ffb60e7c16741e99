/*
 * Checkpoints a wish recipient by placing a receipt tag in the player's persistent data, writing
 * the player to each store that holds it, and reading every copy back through verify. The receipt
 * holds the transaction, owner, character profile, action number, a fresh random revision and two
 * verification flags. anchor writes the action-0 receipt, save writes one after an action once the
 * journal allows it, and the provider methods re-check or re-persist a receipt that a provider
 * left in place. The stores are the player file, level.dat when the player is the server's owner,
 * and the active character slot when dmzcharacterslots is loaded. The Noea token methods compare
 * inventories across those copies and hand a single-token consumption to WishActionResult and
 * WishSaveMerge, and any mismatch surfaces as an IOException.
 */
package de.sylaria.dmzbetterballs.custom;

import com.inmopx.dmzcharacterslots.identification.CharacterSlotPaths;
import com.inmopx.dmzcharacterslots.snapshot.CharacterSwitchService;
import com.inmopx.dmzcharacterslots.snapshot.SnapshotStorage;

import de.sylaria.dmzbetterballs.mixin.WishLevelStorageAccessor;
import de.sylaria.dmzbetterballs.mixin.WishPlayerListInvoker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.fml.ModList;

/**
 * Saves the wish recipient after settlement steps and verifies every written copy against a receipt.
 */
public final class WishPlayerCheckpoint {
    /**
     * Key under which the receipt lives both in the live persistent data and in the ForgeData
     * compound of every saved copy; the checks compare these two by exact tag equality.
     */
    static final String RECEIPT = "BetterDragonBallsLastPlayerReceipt";

    /**
     * Writes the action-0 receipt before the first reward action.
     */
    static void anchor(ServerPlayer player, WishJournal journal) throws IOException {
        // Action 0 marks the state before any reward. The receipt is stored live before the
        // snapshot is taken, so the snapshot's ForgeData already carries it, as verify requires of
        // the stored copies.
        CompoundTag anchor = receipt(journal, player, 0);
        player.getPersistentData().m_128365_(RECEIPT, anchor);
        persist(player, player.m_20240_(new CompoundTag()), anchor);
    }

    /**
     * Runs after a reward action with the player's tag from before it, or null, and the action
     * type. It does nothing when no journal is current, or when the journal is not at its final
     * action and per-action checkpointing is off; otherwise the receipt carries the journal's
     * current sequence number.
     */
    static void save(ServerPlayer player, CompoundTag before, String type) {
        WishJournal journal = WishJournal.current();
        if (journal == null
                || (!WishSettlement.atFinalAction(journal) && !WishSettlement.checkpointEachAction())) {
            return;
        }
        journal.validateOwner();
        CompoundTag receipt = receipt(journal, player, journal.sequence());
        // The snapshot is taken before the new receipt is stored live, so it still holds the
        // previous receipt; the outcome is evaluated against it, and a copy of the new receipt is
        // then written into its ForgeData so it matches what the saved files will contain.
        CompoundTag expected = player.m_20240_(new CompoundTag());
        try {
            // Records the outcome of the action just performed before the player is saved.
            if (before != null) {
                // With before null no outcome is recorded and only the save and verification run.
                journal.settlement.recordOutcome(journal, WishActionResult.evaluate(type, before, expected, receipt));
            }
            player.getPersistentData().m_128365_(RECEIPT, receipt);
            CompoundTag forge = expected.m_128469_("ForgeData");
            // A copy goes into the snapshot, so later changes to the live receipt tag cannot alter
            // the expected state.
            forge.m_128365_(RECEIPT, receipt.m_6426_());
            expected.m_128365_("ForgeData", forge);
            persist(player, expected, receipt);
            // confirmExternal is skipped when the journal has no settlement.
            if (journal.settlement != null) {
                journal.settlement.confirmExternal(player, receipt);
            }
            // The owner is checked before the receipt is built and again after all copies are
            // confirmed, so PLAYER_SAVED is appended only while it still holds.
            journal.validateOwner();
            journal.append("PLAYER_SAVED action=" + journal.sequence() + " profile="
                    + receipt.m_128461_("Profile"));
            // Set only after every copy verified and the record was appended; any earlier failure
            // leaves it unchanged.
            journal.playerSaved = true;
        } catch (IOException failure) {
            // save declares no checked exception, so read or verification failures reach callers
            // unchecked, with the IOException kept as cause.
            throw new UncheckedIOException("Could not verify the saved wish recipient", failure);
        }
    }

    /**
     * Builds a new receipt for the given action. A recipient with no active character profile is
     * rejected, since the profile is part of the receipt and names the character slot read back
     * later. The random revision makes two receipts for the same transaction and action unequal,
     * so the exact-equality checks elsewhere detect a receipt that was replaced.
     */
    private static CompoundTag receipt(WishJournal journal, ServerPlayer player, int action) {
        String profile = WishMenuBinding.profile(player);
        if (profile == null) {
            throw new IllegalStateException("Wish recipient has no active character");
        }
        CompoundTag receipt = new CompoundTag();
        receipt.m_128362_("Transaction", journal.transaction());
        receipt.m_128362_("Owner", player.m_20148_());
        receipt.m_128359_("Profile", profile);
        receipt.m_128405_("Action", action);
        receipt.m_128362_("Revision", UUID.randomUUID());
        // These flags select the optional checks that verify applies to the saved copies.
        receipt.m_128379_("NativeStats", WishSettlement.verifiesNativeStats(journal));
        receipt.m_128379_("UltraRpg", WishSettlement.verifiesUltraRpg(journal));
        return receipt;
    }

    /**
     * Saves the recipient to every store it lives in and reads each copy back for verification.
     */
    static void persist(ServerPlayer player, CompoundTag expected, CompoundTag receipt) throws IOException {
        // Stores are written and checked one at a time: the player file, then level.dat, then the
        // character slot. The first copy that fails verification throws, and later stores are not
        // written.
        MinecraftServer server = player.f_8924_;
        PlayerList players = server.m_6846_();
        ((WishPlayerListInvoker) players).betterballs$saveRecipient(player);
        verify(expected, readPlayerFile(player), receipt);
        // Only when the server reports this player's profile as its owner is the player also kept
        // in level.dat.
        if (server.m_7779_(player.m_36316_())) {
            LevelStorageSource.LevelStorageAccess storage = ((WishLevelStorageAccessor) server).betterballs$levelStorage();
            // The host's player data is written into level.dat and read back.
            storage.m_78290_(
                    server.m_206579_(), server.m_129910_(), players.m_6960_());
            verify(expected, readHost(player), receipt);
        }
        if (ModList.get().isLoaded("dmzcharacterslots")) {
            // The active character slot is saved and read back as well.
            CharacterSlots.save(player);
            verify(expected, readCharacter(player, receipt.m_128461_("Profile")), receipt);
        }
    }

    /**
     * Returns the Player compound under Data in level.dat; if either is absent the result is
     * empty, which verify rejects for lacking a UUID.
     */
    static CompoundTag readHost(ServerPlayer player) throws IOException {
        return NbtIo.m_128937_(player.f_8924_.m_129843_(LevelResource.f_78178_).toFile())
                .m_128469_("Data").m_128469_("Player");
    }

    /**
     * Saves and verifies the live recipient after a provider returns, if its receipt still matches the journal.
     */
    public static void providerReturned(ServerPlayer player, WishJournal journal) throws IOException {
        // An absent receipt reads as an empty tag and fails the presence checks. The checks
        // require the current journal instance, the server thread, and a receipt whose
        // transaction, owner, action number and profile all match the journal and the player's
        // active character.
        CompoundTag receipt = player.getPersistentData().m_128469_(RECEIPT);
        if (journal != WishJournal.current() || !player.f_8924_.m_18695_()
                || !receipt.m_128403_("Transaction")
                || !journal.transaction().equals(receipt.m_128342_("Transaction"))
                || !receipt.m_128403_("Owner")
                || !player.m_20148_().equals(receipt.m_128342_("Owner"))
                || receipt.m_128451_("Action") != journal.sequence()
                || !receipt.m_128461_("Profile").equals(WishMenuBinding.profile(player))) {
            throw new IOException("Provider finished with a different recipient or payment");
        }
        // The existing receipt is kept, revision included, so persist confirms that every store
        // now holds exactly this receipt.
        persist(player, player.m_20240_(new CompoundTag()), receipt);
    }

    static CompoundTag readPlayerFile(ServerPlayer player) throws IOException {
        // The per-player file is named by the player's UUID inside the player data directory.
        Path file = player.f_8924_.m_129843_(LevelResource.f_78176_)
                .resolve(player.m_20148_() + ".dat");
        return NbtIo.m_128937_(file.toFile());
    }

    /** Checks that the payment receipt is held live and in every saved copy of the recipient. */
    public static boolean providerPaymentSaved(
            ServerPlayer player, UUID summon, String profile, int action) throws IOException {
        // Mismatches return false rather than throwing; read failures still throw. action must be
        // at least 1, so the action-0 receipt written by anchor never counts as a payment.
        CompoundTag receipt = player.getPersistentData().m_128469_(RECEIPT);
        if (!player.f_8924_.m_18695_() || action < 1
                || !profile.equals(WishMenuBinding.profile(player))
                || !receipt.m_128403_("Owner")
                || !receipt.m_128342_("Owner").equals(player.m_20148_())
                || !receipt.m_128403_("Transaction")
                || !receipt.m_128342_("Transaction").equals(summon)
                || !receipt.m_128403_("Revision")
                || receipt.m_128451_("Action") != action
                || !profile.equals(receipt.m_128461_("Profile"))) {
            return false;
        }
        // The saved player file must carry a receipt equal to the live one, revision included; an
        // absent entry is null and never equal.
        Tag saved = readPlayerFile(player).m_128469_("ForgeData").m_128423_(RECEIPT);
        if (!receipt.equals(saved)) {
            return false;
        }
        // level.dat and the character slot are consulted under the same conditions persist uses to
        // write them.
        if (player.f_8924_.m_7779_(player.m_36316_())
                && !receipt.equals(readHost(player).m_128469_("ForgeData").m_128423_(RECEIPT))) {
            return false;
        }
        return !ModList.get().isLoaded("dmzcharacterslots")
                || receipt.equals(readCharacter(player, profile).m_128469_("ForgeData").m_128423_(RECEIPT));
    }

    /** Saves the recipient again once its payment receipt is confirmed. */
    public static void saveRecoveredProvider(
            ServerPlayer player, UUID summon, String profile, int action) throws IOException {
        if (!providerPaymentSaved(player, summon, profile, action)) {
            throw new IOException("Provider payment receipt changed");
        }
        // The live receipt is reused unchanged, so the new save must still match what
        // providerPaymentSaved just checked.
        persist(player, player.m_20240_(new CompoundTag()),
                player.getPersistentData().m_128469_(RECEIPT));
    }

    /** Returns true only if no live or saved copy of the recipient still holds the token. */
    public static boolean noeaTokenSpent(ServerPlayer player, String profile, String token)
            throws IOException {
        // Collects the live snapshot plus every saved copy persist would write, so a token present
        // in any one of them counts as unspent.
        ArrayList<CompoundTag> states = new ArrayList<>();
        states.add(player.m_20240_(new CompoundTag()));
        states.add(readPlayerFile(player));
        if (player.f_8924_.m_7779_(player.m_36316_())) {
            states.add(readHost(player));
        }
        if (ModList.get().isLoaded("dmzcharacterslots")) {
            states.add(readCharacter(player, profile));
        }
        for (CompoundTag state : states) {
            // Inventory entries are read as compound tags; any stack with the summon item id and
            // this exact token means the token is not spent.
            for (Tag item : state.m_128437_("Inventory", 10)) {
                CompoundTag stack = (CompoundTag) item;
                if (stack.m_128461_("id").equals("noeabosses:super_shenron_summon")
                        && token.equals(stack.m_128469_("tag").m_128461_("NoeaWishToken"))) {
                    return false;
                }
            }
        }
        // An empty token is never reported as spent, even when no copy holds it.
        return !token.isEmpty();
    }

    /** Evaluates only a reserved, unambiguous consumption of the Noea token. */
    public static CompoundTag evaluatedNoeaToken(
            ServerPlayer player, UUID tx, String profile, int action, String token)
            throws IOException {
        // A confirmed payment receipt must already be saved in all copies before the token
        // consumption is evaluated.
        if (!providerPaymentSaved(player, tx, profile, action)) {
            throw new IOException("Noea token has no confirmed reward owner");
        }
        // The saved player file stands for the inventory before consumption and the live player
        // for after.
        CompoundTag before = readPlayerFile(player);
        CompoundTag live = player.m_20240_(new CompoundTag());
        // The target is a copy of the live receipt with a fresh revision and a ProviderCost entry,
        // so it differs from every stored receipt.
        CompoundTag target = live.m_128469_("ForgeData").m_128469_(RECEIPT).m_6426_();
        target.m_128362_("Revision", UUID.randomUUID());
        target.m_128359_("ProviderCost", "noeabosses:super_shenron");
        // Input holds only the saved inventory and saved receipt; output copies it and swaps in
        // the live inventory, so inventory is the only difference the evaluation can see.
        CompoundTag input = new CompoundTag();
        input.m_128365_("Inventory", before.m_128437_("Inventory", 10).m_6426_());
        CompoundTag forge = new CompoundTag();
        forge.m_128365_(RECEIPT, before.m_128469_("ForgeData").m_128469_(RECEIPT).m_6426_());
        input.m_128365_("ForgeData", forge);
        CompoundTag output = input.m_6426_();
        output.m_128365_("Inventory", live.m_128437_("Inventory", 10).m_6426_());
        CompoundTag change = WishActionResult.evaluate("item", input, output, target);
        Set<String> keys = change.m_128469_("Before").m_128431_();
        // Exactly one entry may differ; zero or several changes reject the whole consumption.
        if (keys.size() != 1) {
            throw new IOException("Noea inventory has changes outside a single paid token");
        }
        String key = keys.iterator().next();
        CompoundTag stack = change.m_128469_("Before").m_128469_(key);
        // The single change must remove exactly one summon item carrying this token, leaving its
        // After entry empty. A saved token stack that the live inventory lacks passes, while a
        // Before stack with count 2 fails the count check.
        if (stack.m_128461_("id").equals("noeabosses:super_shenron_summon")
                && stack.m_128445_("Count") == 1
                && token.equals(stack.m_128469_("tag").m_128461_("NoeaWishToken"))
                && change.m_128469_("After").m_128469_(key).m_128456_()) {
            return change;
        }
        throw new IOException("The consumed Noea token differs from the original reservation");
    }

    public static void confirmLiveToken(ServerPlayer player, CompoundTag outcome) throws IOException {
        // Accepts the outcome only if the live player is consistent with it and still holds the
        // receipt the outcome was computed from; the live receipt is then replaced by a copy of
        // the outcome's new receipt, which the next persist writes out.
        CompoundTag live = player.m_20240_(new CompoundTag());
        if (!WishActionResult.consistentAfter(live, outcome)
                || !outcome.m_128469_("BeforeReceipt").equals(
                        live.m_128469_("ForgeData").m_128423_(RECEIPT))) {
            throw new IOException("Native token cost changed before checkpoint");
        }
        player.getPersistentData().m_128365_(RECEIPT, outcome.m_128469_("Receipt").m_6426_());
    }

    public static boolean recoverNoeaToken(
            ServerPlayer player, UUID tx, String profile, int action, CompoundTag outcome)
            throws IOException {
        CompoundTag target = outcome.m_128469_("Receipt");
        CompoundTag prior = outcome.m_128469_("BeforeReceipt");
        // Returns false without changes unless the call is on the server thread, the profile is
        // the active one and the target receipt names the super_shenron cost.
        if (!player.f_8924_.m_18695_() || !profile.equals(WishMenuBinding.profile(player))
                || !target.m_128461_("ProviderCost").equals("noeabosses:super_shenron")) {
            return false;
        }
        // Both the previous and the new receipt must name this player, transaction, profile and
        // action and carry a revision before the merge is attempted.
        for (CompoundTag r : List.of(prior, target)) {
            if (!r.m_128403_("Owner") || !r.m_128342_("Owner").equals(player.m_20148_())
                    || !r.m_128403_("Transaction") || !r.m_128342_("Transaction").equals(tx)
                    || !r.m_128403_("Revision") || !r.m_128461_("Profile").equals(profile)
                    || r.m_128451_("Action") != action) {
                return false;
            }
        }
        return WishSaveMerge.applyProviderOutcome(player, profile, outcome);
    }

    /** Direct call to the public DMZCharacterSlots API; no mixin or reflection is required for this. */
    private static final class CharacterSlots {
        static void save(ServerPlayer player) {
            CharacterSwitchService.saveActiveCharacter(player);
        }

        static CompoundTag read(ServerPlayer player, UUID profile) throws IOException {
            // The slot file is located from the server, the player's UUID and the profile UUID.
            Path file = CharacterSlotPaths.characterState(
                    player.f_8924_, player.m_20148_(), profile);
            return SnapshotStorage.read(file);
        }
    }

    static CompoundTag readCharacter(ServerPlayer player, String profile) throws IOException {
        // profile must be a UUID string; otherwise UUID.fromString throws
        // IllegalArgumentException.
        return CharacterSlots.read(player, UUID.fromString(profile));
    }

    static void verify(CompoundTag expected, CompoundTag stored, CompoundTag receipt) throws IOException {
        // The stored copy must belong to the receipt's owner and hold an exactly equal receipt
        // before any field is compared.
        if (!stored.m_128403_("UUID")
                || !receipt.m_128342_("Owner").equals(stored.m_128342_("UUID"))
                || !receipt.equals(stored.m_128469_("ForgeData").m_128423_(RECEIPT))) {
            throw new IOException("Missing wish receipt in recipient save");
        }
        // These fields must match the live snapshot exactly; Objects.equals lets a field absent
        // from both pass.
        for (String field : new String[] {
                "Inventory", "XpLevel", "XpP", "XpTotal", "Health", "ActiveEffects"
        }) {
            if (!Objects.equals(expected.m_128423_(field), stored.m_128423_(field))) {
                throw new IOException("Recipient save differs at " + field);
            }
        }
        // The Ultra ledger is compared on every call, regardless of the receipt flags.
        Tag liveLedger = expected.m_128469_("ForgeData").m_128469_("PlayerPersisted")
                .m_128423_("dmzultra_ledger");
        Tag savedLedger = stored.m_128469_("ForgeData").m_128469_("PlayerPersisted")
                .m_128423_("dmzultra_ledger");
        if (!Objects.equals(liveLedger, savedLedger)) {
            throw new IOException("Recipient save differs at Ultra ledger");
        }
        // With NativeStats set, the live capability must contain Resources, Skills and Stats and
        // equal the saved one, and the whole ForgeData compound must match as well.
        if (receipt.m_128471_("NativeStats")) {
            CompoundTag liveStats = expected.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez");
            CompoundTag savedStats = stored.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez");
            if (!liveStats.m_128441_("Resources") || !liveStats.m_128441_("Skills")
                    || !liveStats.m_128441_("Stats")
                    || !liveStats.equals(savedStats)
                    || !Objects.equals(expected.m_128423_("ForgeData"), stored.m_128423_("ForgeData"))) {
                throw new IOException("Recipient save differs at DragonMineZ capability or persistent reward data");
            }
        }
        // With UltraRpg set, the saved record must be non-empty and equal the live one.
        if (receipt.m_128471_("UltraRpg")) {
            CompoundTag actual = stored.m_128469_("ForgeData").m_128469_("PlayerPersisted")
                    .m_128469_("dmzultra_rpg");
            if (actual.m_128456_() || !actual.equals(expected.m_128469_("ForgeData")
                    .m_128469_("PlayerPersisted").m_128423_("dmzultra_rpg"))) {
                throw new IOException("Missing or inconsistent Ultra RPG record in recipient save");
            }
        }
    }

    private WishPlayerCheckpoint() {
    }
}
