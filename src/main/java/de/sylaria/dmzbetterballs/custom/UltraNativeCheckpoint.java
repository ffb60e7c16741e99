/*
 * Records and replays changes to two Ultra saved-data stores around a wish. prepare compares each
 * store's file on disk with what its live object would save, keeping a field-level Old/New list
 * and the player's last receipt as Anchor. apply reads the saved player and store files directly,
 * verifies the claim against that anchor and the Ultra ledger, then rewrites only fields that
 * still hold Old. recoverBeforeLevelLoad finds pending transaction files carrying a
 * NativeCheckpoint at startup, applies them and clears the checkpoint after success.
 */
package de.sylaria.dmzbetterballs.custom;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

final class UltraNativeCheckpoint {
    private static final String SET = "dmzultra_nballs";
    private static final String WISH = "dmzultra_nballs_wishes";

    /**
     * stores must hold an entry for both SET and WISH, since each is looked up and saved directly.
     */
    static CompoundTag prepare(ServerPlayer p, Map<String, SavedData> stores) throws IOException {
        CompoundTag plan = new CompoundTag();
        plan.m_128365_("Anchor", p.getPersistentData().m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
        CompoundTag files = new CompoundTag();
        Path data = p.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data");
        for (String name : List.of(SET, WISH)) {
            CompoundTag old = read(data, name).m_128469_("data"), live = stores.get(name).m_7176_(new CompoundTag());
            ListTag fields = new ListTag();
            // Union of on-disk and live keys in sorted order; unchanged fields are skipped, and a
            // missing Old or New means the field is absent on that side, which apply handles as an
            // add or a removal.
            TreeSet<String> keys = new TreeSet<>(old.m_128431_()); keys.addAll(live.m_128431_());
            for (String key : keys) {
                if (Objects.equals(old.m_128423_(key), live.m_128423_(key))) continue;
                CompoundTag change = new CompoundTag(); change.m_128359_("Field", key);
                if (old.m_128441_(key)) change.m_128365_("Old", old.m_128423_(key).m_6426_());
                if (live.m_128441_(key)) change.m_128365_("New", live.m_128423_(key).m_6426_());
                fields.add(change);
            }
            files.m_128365_(name, fields);
        }
        plan.m_128365_("Files", files);
        return plan;
    }

    private static CompoundTag read(Path data, String name) throws IOException {
        return NbtIo.m_128937_(data.resolve(name + ".dat").toFile());
    }

    /**
     * journal may be null, as recovery passes it; slot is used only in journal lines.
     */
    static void apply(Path world, CompoundTag claim, WishJournal journal, int slot) throws IOException {
        CompoundTag holder = claim.m_128469_("NativeCheckpoint"), anchor = holder.m_128469_("Anchor");
        CompoundTag player = NbtIo.m_128937_(world.resolve("playerdata")
                .resolve(claim.m_128342_("Owner") + ".dat").toFile());
        CompoundTag forge = player.m_128469_("ForgeData");
        // Refuses unless the saved player's UUID, transaction, owner and profile agree with the
        // Anchor, Action is 0, and the saved last receipt still equals the anchor exactly.
        if (!player.m_128342_("UUID").equals(claim.m_128342_("Owner"))
                || !claim.m_128342_("Transaction").equals(anchor.m_128342_("Transaction"))
                || !claim.m_128342_("Owner").equals(anchor.m_128342_("Owner"))
                || !claim.m_128461_("Profile").equals(anchor.m_128461_("Profile"))
                || anchor.m_128451_("Action") != 0
                || !anchor.equals(forge.m_128469_("BetterDragonBallsLastPlayerReceipt")))
            throw new IOException("Native slot checkpoint no longer matches the saved recipient");
        CompoundTag ledger = forge.m_128469_("PlayerPersisted").m_128469_("dmzultra_ledger");
        // Each claimed slot must be reserved, carry LedgerAt, and have ledger value 1 under
        // CharacterSlot/Run; character slot 2 and run r use key 2/r.
        for (Tag raw : claim.m_128437_("Slots", 10)) {
            CompoundTag value = (CompoundTag) raw;
            if (!value.m_128471_("Reserved") || !value.m_128441_("LedgerAt")
                    || ledger.m_128454_(claim.m_128451_("CharacterSlot") + "/" + value.m_128461_("Run")) != 1L)
                throw new IOException("Native slot checkpoint lacks its original Ultra ledger mark");
        }
        Path datDir = world.resolve("data");
        CompoundTag files = holder.m_128469_("Files");
        // Exactly the two known stores are accepted; any extra or missing store aborts.
        if (!files.m_128431_().equals(Set.of(SET, WISH))) throw new IOException("Unexpected native slot stores");
        LinkedHashMap<String, CompoundTag> next = new LinkedHashMap<>();
        for (String name : List.of(SET, WISH)) {
            CompoundTag envelope = read(datDir, name), data = envelope.m_128469_("data");
            if (data.m_128456_()) throw new IOException("Empty native slot store " + name);
            for (Tag raw : files.m_128437_(name, 10)) {
                CompoundTag change = (CompoundTag) raw;
                String key = change.m_128461_("Field");
                // A field already at New is skipped, so rerunning after a partial write does not
                // conflict; a field holding neither Old nor New aborts before any file is written.
                if (Objects.equals(data.m_128423_(key), change.m_128423_("New"))) continue;
                if (!Objects.equals(data.m_128423_(key), change.m_128423_("Old")))
                    throw new IOException("Conflicting native slot store " + name + "." + key);
                if (change.m_128441_("New")) data.m_128365_(key, change.m_128423_("New").m_6426_());
                else data.m_128473_(key);
                // Only stores with at least one changed field are rewritten.
                next.put(name, envelope);
            }
        }
        for (Map.Entry<String, CompoundTag> e : next.entrySet()) {
            // Each store is written atomically, read back and compared, and journaled only after
            // that check.
            WishSettlement.atomicNbt(datDir.resolve(e.getKey() + ".dat"), e.getValue());
            if (!e.getValue().equals(read(datDir, e.getKey())))
                throw new IOException("Native slot checkpoint could not be verified");
            if (journal != null) journal.append("ULTRA_SLOT_STORE " + e.getKey() + " slot=" + slot);
        }
    }

    static void recoverBeforeLevelLoad(Path world) throws IOException {
        // Pending claims live at ultra-pending/<owner UUID>/<transaction>.nbt.
        Path root = world.resolve("data/better-dragon-balls/transactions/ultra-pending");
        if (!Files.isDirectory(root)) return;
        try (DirectoryStream<Path> owners = Files.newDirectoryStream(root)) {
            for (Path owner : owners) {
                if (!Files.isDirectory(owner)) continue;
                try (DirectoryStream<Path> files = Files.newDirectoryStream(owner, "*.nbt")) {
                for (Path intent : files) {
                    CompoundTag claim = NbtIo.m_128937_(intent.toFile());
                    if (!claim.m_128441_("NativeCheckpoint")) continue;
                    // An identity mismatch throws out of the whole scan, unlike apply failures
                    // below, which are logged and leave the claim for a later start.
                    if (claim.m_128451_("Format") != 1
                            || !"dmzultra:crafted_namekian".equals(claim.m_128461_("Provider"))
                            || !intent.getFileName().toString().equals(claim.m_128342_("Transaction") + ".nbt")
                            || !owner.getFileName().toString().equals(claim.m_128342_("Owner").toString()))
                        throw new IOException("Unknown native checkpoint identity");
                    try {
                        apply(world, claim, null, 0);
                        // Checkpoint is removed and the claim rewritten only after apply succeeds,
                        // so the next start skips it.
                        claim.m_128473_("NativeCheckpoint");
                        WishSettlement.atomicNbt(intent, claim);
                        LoggerFactory.getLogger("BetterDragonBalls").info(
                                "Verified pending Ultra set and slot writes before level load: {}",
                                claim.m_128342_("Transaction"));
                    } catch (IOException failure) {
                        LoggerFactory.getLogger("BetterDragonBalls").error(
                                "Unresolved native slot checkpoint {}", claim.m_128342_("Transaction"), failure);
                    }
                }
                }
            }
        }
    }

    private UltraNativeCheckpoint() {}
}
