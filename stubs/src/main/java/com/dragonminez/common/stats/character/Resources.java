// Stand-in for DragonMineZ's Resources: TP balance (exact double + float mirror), attribute points, alignment, ki and stamina.
package com.dragonminez.common.stats.character;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

public class Resources {
    private double trainingPoints;
    private int pendingAttributePoints;
    private int alignment = 50;
    private float currentEnergy;
    private float currentStamina;
    private int releaseLimit = 50;
    private int powerRelease = 50;
    private Player player;
    private StatsData statsData;

    public Player getPlayer() { return player; }
    public void setPlayer(Player player) { this.player = player; }
    public StatsData getStatsData() { return statsData; }
    public void setStatsData(StatsData statsData) { this.statsData = statsData; }

    public float getTrainingPoints() { return (float) trainingPoints; }
    public void setTrainingPoints(float value) { trainingPoints = value; }
    public double getTrainingPointsExact() { return trainingPoints; }
    public void setTrainingPointsExact(double value) { trainingPoints = value; }

    /** Direct credit: no event, no multiplier. */
    public void addTrainingPoints(int amount) { trainingPoints += amount; }

    /**
     * Native TP addition: posts a cancelable TPGainEvent for the gain and books the gain the
     * listeners leave (party sharing keeps everything with this player: there are no parties).
     */
    public void addTrainingPoints(double gain, boolean shareWithParty, boolean boosted) {
        DMZEvent.TPGainEvent event = new DMZEvent.TPGainEvent(player, (int) Math.min(trainingPoints, Integer.MAX_VALUE),
                (int) Math.min(gain, Integer.MAX_VALUE), shareWithParty, boosted);
        if (!MinecraftForge.EVENT_BUS.post(event)) trainingPoints += event.getTpGain();
    }

    public int getPendingAttributePoints() { return pendingAttributePoints; }
    public void addPendingAttributePoints(int amount) { pendingAttributePoints += amount; }

    public int getAlignment() { return alignment; }
    public void setAlignment(int alignment) { this.alignment = Math.max(0, Math.min(100, alignment)); }

    public float getCurrentEnergy() { return currentEnergy; }
    public void setCurrentEnergy(float value) { currentEnergy = value; }
    public float getCurrentStamina() { return currentStamina; }
    public void setCurrentStamina(float value) { currentStamina = value; }

    public int getReleaseLimit() { return releaseLimit; }
    public void setReleaseLimit(int value) { releaseLimit = value; }
    public int getPowerRelease() { return powerRelease; }
    public void setPowerRelease(int value) { powerRelease = value; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("TrainingPointsD", trainingPoints);
        tag.m_128350_("TrainingPointsF", (float) trainingPoints);
        tag.m_128405_("PendingAttributePoints", pendingAttributePoints);
        tag.m_128405_("Alignment", alignment);
        tag.m_128350_("CurrentEnergy", currentEnergy);
        tag.m_128350_("CurrentStamina", currentStamina);
        tag.m_128405_("ReleaseLimit", releaseLimit);
        tag.m_128405_("PowerRelease", powerRelease);
        return tag;
    }

    /** An absent exact balance falls back to the float mirror. */
    public void load(CompoundTag tag) {
        trainingPoints = tag.m_128425_("TrainingPointsD", 6) ? tag.m_128459_("TrainingPointsD") : tag.m_128457_("TrainingPointsF");
        pendingAttributePoints = tag.m_128451_("PendingAttributePoints");
        alignment = tag.m_128425_("Alignment", 3) ? tag.m_128451_("Alignment") : 50;
        currentEnergy = tag.m_128457_("CurrentEnergy");
        currentStamina = tag.m_128457_("CurrentStamina");
        releaseLimit = tag.m_128425_("ReleaseLimit", 3) ? tag.m_128451_("ReleaseLimit") : 50;
        powerRelease = tag.m_128425_("PowerRelease", 3) ? tag.m_128451_("PowerRelease") : 50;
    }

    /** Copies the values, not the player or stats binding. */
    public void copyFrom(Resources other) {
        trainingPoints = other.trainingPoints;
        pendingAttributePoints = other.pendingAttributePoints;
        alignment = other.alignment;
        currentEnergy = other.currentEnergy;
        currentStamina = other.currentStamina;
        releaseLimit = other.releaseLimit;
        powerRelease = other.powerRelease;
    }
}
