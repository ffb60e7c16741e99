// Stand-in for dmzultra's RPG events, posted on MinecraftForge.EVENT_BUS.
package com.dmzultra.rpg;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class RpgEvent extends Event {
    private final ServerPlayer player;

    protected RpgEvent(ServerPlayer player) { this.player = player; }

    public ServerPlayer player() { return player; }

    /** Before XP is credited; cancelable, listeners may change the amount. */
    public static class XpGain extends RpgEvent {
        private final XpSource source;
        private double amount;

        public XpGain(ServerPlayer player, XpSource source, double amount) { super(player); this.source = source; this.amount = amount; }

        public XpSource source() { return source; }
        public double amount() { return amount; }
        public void setAmount(double amount) { this.amount = amount; }
        @Override public boolean isCancelable() { return true; }
    }

    /** After a level was reached, with the attribute points it awarded. */
    public static class LevelUp extends RpgEvent {
        private final int level;
        private final int points;

        public LevelUp(ServerPlayer player, int level, int points) { super(player); this.level = level; this.points = points; }

        public int level() { return level; }
        public int points() { return points; }
    }
}
