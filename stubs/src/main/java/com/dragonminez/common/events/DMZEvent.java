// Stand-in for DragonMineZ's DMZEvent: the mod's own Forge events, posted on MinecraftForge.EVENT_BUS.
package com.dragonminez.common.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class DMZEvent extends Event {
    /**
     * A TP gain about to be booked. currentTp is the balance before (clamped to int); boosted
     * means the gain already carries its bonuses, so DMZ's own handler leaves it as it is.
     */
    public static class TPGainEvent extends DMZEvent {
        private final Player player;
        private final int currentTp;
        private int tpGain;
        private boolean shareWithParty;
        private final boolean boosted;

        public TPGainEvent(Player player, int currentTp, int tpGain, boolean shareWithParty, boolean boosted) {
            this.player = player;
            this.currentTp = currentTp;
            this.tpGain = tpGain;
            this.shareWithParty = shareWithParty;
            this.boosted = boosted;
        }

        public Player getPlayer() { return player; }
        public int getCurrentTp() { return currentTp; }
        public int getTpGain() { return tpGain; }
        public void setTpGain(int value) { tpGain = value; }
        public boolean getShareWithParty() { return shareWithParty; }
        public void setShareWithParty(boolean value) { shareWithParty = value; }
        public boolean isBoosted() { return boosted; }

        @Override public boolean isCancelable() { return true; }
    }

    /** A character stat about to change from oldValue to newValue. */
    public static class StatChangeEvent extends DMZEvent {
        public enum StatType { STRENGTH, STRIKE_POWER, RESISTANCE, VITALITY, KI_POWER, ENERGY }

        private final Player player;
        private final StatType statType;
        private final int oldValue;
        private int newValue;

        public StatChangeEvent(Player player, StatType statType, int oldValue, int newValue) {
            this.player = player;
            this.statType = statType;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public Player getPlayer() { return player; }
        public StatType getStatType() { return statType; }
        public int getOldValue() { return oldValue; }
        public int getNewValue() { return newValue; }
        public void setNewValue(int value) { newValue = value; }

        @Override public boolean isCancelable() { return true; }
    }
}
