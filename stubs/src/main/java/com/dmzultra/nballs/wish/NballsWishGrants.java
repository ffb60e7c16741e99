// Stand-in for dmzultra's crafted wish slot grant: pays the picked wish once through the ledger.
package com.dmzultra.nballs.wish;

import com.dmzultra.ledger.Ledger;
import com.dmzultra.ledger.Reward;
import com.dmzultra.nballs.NballsSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class NballsWishGrants {
    public enum Outcome { GIVEN, REFUSED }

    public record Result(Outcome outcome, Component message) {}

    private NballsWishGrants() {}

    public static Result grant(ServerPlayer player, NballsSet set, NballsWishData data, NballsWishNet.Pick pick, int slot, long epoch) {
        NballsWishRules.Rule rule = NballsWishRules.rule(pick.wish());
        Result result;
        if (rule == null || set.tier < rule.tier() || pick.targets().size() != rule.chooser()) {
            result = new Result(Outcome.REFUSED, Component.m_237115_("message.dmzultra.nballs.unavailable"));
        } else {
            String run = NballsWishRules.run(set.setId, (int) epoch, slot, pick.wish());
            boolean given = Ledger.grant(player, run, Reward.of(Reward.Kind.OTHER, pick.wish(), 1L), () -> NballsWishRules.apply(player, pick));
            result = given ? new Result(Outcome.GIVEN, Component.m_237115_("wish.dmzultra.nballs." + pick.wish()))
                    : new Result(Outcome.REFUSED, Component.m_237115_("message.dmzultra.nballs.already"));
        }
        return result;
    }
}
