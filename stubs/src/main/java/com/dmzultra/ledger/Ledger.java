// Stand-in for dmzultra's reward ledger: each run pays once per account slot; entries kept in SavedData "dmzultra_ledger".
package com.dmzultra.ledger;

import com.dmzultra.host.Persisted;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import standin.host.Game;

public final class Ledger extends SavedData {
    private static final String ID = "dmzultra_ledger";
    private static long lastAt;
    private final Map<UUID, List<LedgerEntry>> accounts = new LinkedHashMap<>();

    private Ledger() {}

    private static Ledger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(Ledger::load, Ledger::new, ID);
    }

    /**
     * Delivers the reward once for the player's slot and run: the entry is written, deliver runs,
     * then the entry is marked arrived and DONE, the player's ledger mark "<slot>/<run>" is set and the ledger written.
     * False when that run already paid this slot; a failing deliver rolls the entry back and rethrows.
     */
    public static boolean grant(ServerPlayer player, String run, Reward reward, Runnable deliver) {
        Game.reached("ledger " + reward.detail());
        SlotKey key = SlotKey.of(player);
        if (key == null) return false;
        CompoundTag marks = Persisted.of(player, ID);
        String mark = key.slot() + "/" + run;
        if (marks.m_128441_(mark)) return false;
        Ledger ledger = get(player.f_8924_);
        LedgerEntry entry = new LedgerEntry(key.account(), key.slot(), run, reward, nextAt());
        ledger.accounts.computeIfAbsent(key.account(), k -> new ArrayList<>()).add(entry);
        ledger.m_77762_();
        try {
            deliver.run();
        } catch (RuntimeException failure) {
            entry.status = LedgerEntry.Status.ROLLED_BACK;
            ledger.m_77762_();
            throw failure;
        }
        entry.arrived = 1;
        entry.status = LedgerEntry.Status.DONE;
        marks.m_128356_(mark, 1L);
        ledger.m_77762_();
        ledger.m_77757_(player.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data/" + ID + ".dat").toFile());
        return true;
    }

    /** At login, a DONE delivery whose mark the player's saved data lacks (the server stopped before saving it) is rolled back. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SlotKey key = SlotKey.of(player);
        if (key == null) return;
        CompoundTag marks = Persisted.of(player, ID);
        Ledger ledger = get(player.f_8924_);
        for (LedgerEntry entry : ledger.accounts.getOrDefault(key.account(), List.of())) {
            if (entry.slot() != key.slot() || entry.status != LedgerEntry.Status.DONE || marks.m_128441_(entry.slot() + "/" + entry.runId())) continue;
            entry.status = LedgerEntry.Status.ROLLED_BACK;
            ledger.m_77762_();
        }
    }

    public static List<LedgerEntry> entries(MinecraftServer server, UUID account) {
        return List.copyOf(get(server).accounts.getOrDefault(account, List.of()));
    }

    private static synchronized long nextAt() {
        lastAt = Math.max(System.currentTimeMillis(), lastAt + 1);
        return lastAt;
    }

    private static Ledger load(CompoundTag tag) {
        Ledger ledger = new Ledger();
        CompoundTag accounts = tag.m_128469_("Accounts");
        for (String account : accounts.m_128431_()) {
            List<LedgerEntry> entries = new ArrayList<>();
            for (Tag entry : accounts.m_128437_(account, 10)) entries.add(LedgerEntry.load((CompoundTag) entry));
            ledger.accounts.put(UUID.fromString(account), entries);
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag accounts = new CompoundTag();
        this.accounts.forEach((account, entries) -> {
            ListTag list = new ListTag();
            for (LedgerEntry entry : entries) list.add(entry.save());
            accounts.m_128365_(account.toString(), list);
        });
        tag.m_128365_("Accounts", accounts);
        return tag;
    }
}
