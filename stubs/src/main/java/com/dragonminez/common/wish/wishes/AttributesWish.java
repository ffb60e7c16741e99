// Stand-in for DragonMineZ's AttributesWish: grants attribute points (pending points, TP for any share DMZ converts).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.Wish;

import net.minecraft.server.level.ServerPlayer;

public class AttributesWish extends Wish {
    private final int amount;

    public AttributesWish(String name, String description, int amount) {
        super("attributes", name, description);
        this.amount = amount;
    }

    public int getAmount() { return amount; }

    @Override
    public void grant(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        data.getResources().addPendingAttributePoints(data.attributeRewardPointShare(amount));
        double tp = data.estimateAttributeRewardTp(amount);
        if (tp > 0) data.getResources().setTrainingPointsExact(data.getResources().getTrainingPointsExact() + tp);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
