// Stand-in for DragonMineZ's TPSWish: grants TP through one cancelable TPGainEvent and books the final gain.
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.wish.Wish;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

public class TPSWish extends Wish {
    private final int amount;

    public TPSWish(String name, String description, int amount) {
        super("tps", name, description);
        this.amount = amount;
    }

    public int getAmount() { return amount; }

    /**
     * The event carries the wished amount unboosted and shared with the party; DMZ's TP handler
     * applies the STORY bonus. Amounts too large for the event are credited directly.
     */
    @Override
    public void grant(ServerPlayer player) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            Resources resources = data.getResources();
            if ((float) amount >= (double) Integer.MAX_VALUE) {
                resources.addTrainingPoints(amount);
            } else {
                DMZEvent.TPGainEvent event = new DMZEvent.TPGainEvent(player,
                        (int) Math.min(resources.getTrainingPointsExact(), Integer.MAX_VALUE), this.amount, true, false);
                if (!MinecraftForge.EVENT_BUS.post(event))
                    resources.setTrainingPointsExact(resources.getTrainingPointsExact() + event.getTpGain());
            }
        });
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
