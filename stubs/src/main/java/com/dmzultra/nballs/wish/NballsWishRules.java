// Stand-in for dmzultra's crafted wish rules: the wishes a set offers by tier and the ledger run of a slot.
package com.dmzultra.nballs.wish;

import com.dmzultra.ledger.RunId;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class NballsWishRules {
    /** A board wish: id, minimum tier, number of targets (0 = personal). */
    record Rule(String id, int tier, int chooser) {}

    static final List<Rule> RULES = List.of(
            new Rule("nb_senzu", 1, 0),
            new Rule("nb_materials", 1, 0),
            new Rule("nb_revive", 2, 1));

    private NballsWishRules() {}

    static Rule rule(String id) {
        for (Rule rule : RULES) if (rule.id().equals(id)) return rule;
        return null;
    }

    /** Wishes per summon for a set tier. */
    static int wishes(int tier) { return Math.max(1, Math.min(3, tier + 1)); }

    /** Ledger run of a wish slot: one payout per set, epoch, slot and wish. */
    public static String run(UUID setId, int epoch, int slot, String wish) {
        return RunId.of("nballs." + setId + "." + slot + "." + wish, epoch);
    }

    /** Delivers a native wish. */
    static void apply(ServerPlayer player, NballsWishNet.Pick pick) {
        switch (pick.wish()) {
            case "nb_senzu" -> player.m_21153_(player.m_21233_());
            case "nb_materials" -> player.m_6756_(200);
            default -> {
                for (ServerPlayer target : player.f_8924_.m_6846_().m_11314_()) {
                    if (pick.targets().contains(target.m_20148_())) target.m_21153_(target.m_21233_());
                }
            }
        }
    }
}
