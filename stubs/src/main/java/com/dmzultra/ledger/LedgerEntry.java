// Stand-in for dmzultra's ledger entry: one reward delivery for an account slot and run.
package com.dmzultra.ledger;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class LedgerEntry {
    public enum Status { PENDING, DONE, COMMITTED, ROLLED_BACK }

    private final UUID account;
    private final int slot;
    private final String runId;
    private final String detail;
    private final Reward.Kind kind;
    private final long amount;
    private final long at;
    int arrived;
    Status status;

    LedgerEntry(UUID account, int slot, String runId, Reward reward, long at) {
        this(account, slot, runId, reward.detail(), reward.kind(), reward.amount(), at, 0, Status.PENDING);
    }

    private LedgerEntry(UUID account, int slot, String runId, String detail, Reward.Kind kind, long amount, long at, int arrived, Status status) {
        this.account = account; this.slot = slot; this.runId = runId; this.detail = detail; this.kind = kind;
        this.amount = amount; this.at = at; this.arrived = arrived; this.status = status;
    }

    public UUID account() { return account; }
    public int slot() { return slot; }
    public String runId() { return runId; }
    public String detail() { return detail; }
    public Reward.Kind kind() { return kind; }
    public long amount() { return amount; }
    public int arrived() { return arrived; }
    public long at() { return at; }
    public Status status() { return status; }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Account", account); tag.m_128405_("Slot", slot); tag.m_128359_("Run", runId);
        tag.m_128359_("Detail", detail); tag.m_128359_("Kind", kind.name()); tag.m_128356_("Amount", amount);
        tag.m_128356_("At", at); tag.m_128405_("Arrived", arrived); tag.m_128359_("Status", status.name());
        return tag;
    }

    static LedgerEntry load(CompoundTag tag) {
        return new LedgerEntry(tag.m_128342_("Account"), tag.m_128451_("Slot"), tag.m_128461_("Run"), tag.m_128461_("Detail"),
                Reward.Kind.valueOf(tag.m_128461_("Kind")), tag.m_128454_("Amount"), tag.m_128454_("At"),
                tag.m_128451_("Arrived"), Status.valueOf(tag.m_128461_("Status")));
    }
}
