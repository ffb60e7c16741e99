// Stand-in for dmzultra's ledger reward descriptor (kind, detail, amount).
package com.dmzultra.ledger;

public record Reward(Kind kind, String detail, long amount) {
    public enum Kind { XP, TP, ITEM, OTHER }

    public static Reward of(Kind kind, String detail, long amount) { return new Reward(kind, detail, amount); }
}
