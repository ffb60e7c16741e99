// Stand-in for DragonMineZ's StatsData: a player's DMZ state (resources, skills, stats, character, status, effects), saved as the capability tag.
package com.dragonminez.common.stats;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.config.TpBoost;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.skills.Skills;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import standin.host.Capabilities;

public class StatsData implements Capabilities.Saved {
    /** Highest value a single stat may reach. */
    public static final int MAX_STAT = 10_000;

    private final Player player;
    private final Resources resources = new Resources();
    private final Skills skills = new Skills();
    private final Stats stats = new Stats();
    private final Character character = new Character();
    private final Status status = new Status();
    private final Effects effects = new Effects();
    private final BonusStats bonusStats = new BonusStats();
    private final PlayerQuestData questData = new PlayerQuestData();

    public StatsData(Player player) {
        this.player = player;
        resources.setPlayer(player);
        resources.setStatsData(this);
        character.setStatsData(this);
        stats.attach(player);
        resources.setCurrentEnergy(getMaxEnergy());
        resources.setCurrentStamina(getMaxStamina());
    }

    public Player getPlayer() { return player; }
    public Resources getResources() { return resources; }
    public Skills getSkills() { return skills; }
    /** The player's own skills (the same as getSkills while not fused). */
    public Skills getBaseSkills() { return skills; }
    public Stats getStats() { return stats; }
    public Character getCharacter() { return character; }
    public Status getStatus() { return status; }
    public Effects getEffects() { return effects; }
    public BonusStats getBonusStats() { return bonusStats; }
    public PlayerQuestData getPlayerQuestData() { return questData; }
    /** The fusion partner's data; null while not fused (fusion is not modelled). */
    public StatsData getFusedData() { return null; }
    public boolean isAndroidRacialActive() { return status.isAndroidUpgraded(); }

    /** Assigned stat plus its bonuses, rounded down. */
    public int getCurrentStatValue(String key) {
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(bonusStats.apply(key, stats.getStat(key))));
    }

    /** How much of the requested increase the stat cap allows. */
    public int getMaxAllowedIncreaseForStat(String key, int requested) {
        return Math.max(0, Math.min(requested, MAX_STAT - stats.getStat(key)));
    }

    public int getRemainingAssignableStats() {
        return MAX_STAT * Stats.KEYS.length - stats.getTotal();
    }

    /** Attribute wishes become pending attribute points in full. */
    public int attributeRewardPointShare(int requested) { return Math.max(0, requested); }
    public double estimateAttributeRewardTp(int requested) { return 0.0D; }

    public float getMaxEnergy() { return 100.0F + 10.0F * getCurrentStatValue("ene"); }
    public float getMaxStamina() { return 100.0F + 10.0F * getCurrentStatValue("vit"); }

    /** Effective stats times ten, scaled by the power release percentage. */
    public double getBattlePowerExact() {
        double sum = 0.0D;
        for (String key : Stats.KEYS) sum += bonusStats.apply(key, stats.getStat(key));
        return sum * 10.0D * resources.getPowerRelease() / 100.0D;
    }

    /** Product of the source's boosts; GLOBAL is the general multiplier plus its TP-cost progression. */
    public double getTpSourceMultiplier(TpSource source) {
        GeneralServerConfig.GameplayConfig gameplay = ConfigManager.getServerConfig().getGameplay();
        double multiplier = 1.0D;
        for (TpBoost boost : gameplay.getTpGainBoosts(source)) {
            if (boost == TpBoost.GLOBAL)
                multiplier *= gameplay.getTpGainMultiplier() * (1.0D + gameplay.getIncreaseTPGainRelativeToTPCost() * stats.getTotal() / 100.0D);
        }
        return multiplier;
    }

    public int calculateTPGain(int base, TpSource source) {
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(base * getTpSourceMultiplier(source)));
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Resources", resources.save());
        tag.m_128365_("Skills", skills.save());
        tag.m_128365_("Stats", stats.save());
        tag.m_128365_("Character", character.save());
        tag.m_128365_("Status", status.save());
        tag.m_128365_("Effects", effects.save());
        tag.m_128365_("BonusStats", bonusStats.save());
        return tag;
    }

    /** Each part loads only when its key is present. */
    @Override
    public void load(CompoundTag tag) {
        if (tag.m_128441_("Resources")) resources.load(tag.m_128469_("Resources"));
        if (tag.m_128441_("Skills")) skills.load(tag.m_128469_("Skills"));
        if (tag.m_128441_("Stats")) stats.load(tag.m_128469_("Stats"));
        if (tag.m_128441_("Character")) character.load(tag.m_128469_("Character"));
        if (tag.m_128441_("Status")) status.load(tag.m_128469_("Status"));
        if (tag.m_128441_("Effects")) effects.load(tag.m_128469_("Effects"));
        if (tag.m_128441_("BonusStats")) bonusStats.load(tag.m_128469_("BonusStats"));
    }

    public static class Status {
        private boolean hasCreatedCharacter = true;
        private boolean androidUpgraded;

        public boolean isHasCreatedCharacter() { return hasCreatedCharacter; }
        public void setHasCreatedCharacter(boolean value) { hasCreatedCharacter = value; }
        public boolean isAndroidUpgraded() { return androidUpgraded; }
        public void setAndroidUpgraded(boolean value) { androidUpgraded = value; }
        /** Fusion is not modelled. */
        public boolean isFused() { return false; }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("HasCreatedCharacter", hasCreatedCharacter);
            tag.m_128379_("AndroidUpgraded", androidUpgraded);
            return tag;
        }

        void load(CompoundTag tag) {
            hasCreatedCharacter = !tag.m_128441_("HasCreatedCharacter") || tag.m_128471_("HasCreatedCharacter");
            androidUpgraded = tag.m_128471_("AndroidUpgraded");
        }
    }

    /** DMZ's own status effects by name (e.g. "majin"). */
    public static class Effects {
        private final Set<String> active = new HashSet<>();

        public boolean hasEffect(String name) { return active.contains(name); }
        public void addEffect(String name) { active.add(name); }
        public void removeEffect(String name) { active.remove(name); }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            for (String name : active) tag.m_128379_(name, true);
            return tag;
        }

        void load(CompoundTag tag) {
            active.clear();
            for (String name : tag.m_128431_()) if (tag.m_128471_(name)) active.add(name);
        }
    }

    /** Named stat bonuses: "+" adds, "*" multiplies. */
    public static class BonusStats {
        private final Map<String, Map<String, double[]>> bonuses = new HashMap<>();

        public void addBonus(String stat, String id, String operation, double value, boolean persistent) {
            bonuses.computeIfAbsent(stat.toLowerCase(Locale.ROOT), key -> new LinkedHashMap<>())
                    .put(id, new double[] {"*".equals(operation) ? 1 : 0, value});
        }

        public void removeBonus(String stat, String id) {
            Map<String, double[]> entries = bonuses.get(stat.toLowerCase(Locale.ROOT));
            if (entries != null) entries.remove(id);
        }

        public void clearAllStats() { bonuses.clear(); }

        double apply(String stat, double base) {
            double added = base, factor = 1.0D;
            for (double[] bonus : bonuses.getOrDefault(stat.toLowerCase(Locale.ROOT), Map.of()).values()) {
                if (bonus[0] == 1) factor *= bonus[1]; else added += bonus[1];
            }
            return added * factor;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            for (Map.Entry<String, Map<String, double[]>> stat : bonuses.entrySet()) {
                CompoundTag entries = new CompoundTag();
                for (Map.Entry<String, double[]> bonus : stat.getValue().entrySet()) {
                    CompoundTag value = new CompoundTag();
                    value.m_128359_("Operation", bonus.getValue()[0] == 1 ? "*" : "+");
                    value.m_128347_("Value", bonus.getValue()[1]);
                    entries.m_128365_(bonus.getKey(), value);
                }
                tag.m_128365_(stat.getKey(), entries);
            }
            return tag;
        }

        void load(CompoundTag tag) {
            bonuses.clear();
            for (String stat : tag.m_128431_()) {
                CompoundTag entries = tag.m_128469_(stat);
                for (String id : entries.m_128431_()) {
                    CompoundTag value = entries.m_128469_(id);
                    addBonus(stat, id, value.m_128461_("Operation"), value.m_128459_("Value"), true);
                }
            }
        }
    }

    /** Quest and party state (parties are not modelled). */
    public static class PlayerQuestData {
        public boolean isInParty() { return false; }
    }
}
