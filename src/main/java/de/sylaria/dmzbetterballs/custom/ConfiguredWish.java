/*
 * Defines a configured wish whose payout is an ordered list of reward actions, guarded by player
 * requirements. eligible checks every requirement and every reward. itemsFit dry-runs a batch of
 * chosen wishes against running stat totals and copied inventory stacks before anything is paid.
 * grant pays the rewards in order and records each index in WishJournal before and after it. It
 * saves a player checkpoint after the last action, or after every action when WishSettlement asks
 * for that, and wraps any runtime failure in GrantFailure. The static factories build the Reward
 * variants, and deliverAction pays a single action by index.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.CommandWish;

import de.sylaria.dmzbetterballs.compat.dmz22.CharacterStatWish;
import de.sylaria.dmzbetterballs.compat.dmz22.ExactTrainingPoints;
import de.sylaria.dmzbetterballs.compat.dmz22.FormMasteryWish;
import de.sylaria.dmzbetterballs.compat.dmz22.NativeSkillWishes;
import de.sylaria.dmzbetterballs.core.AlignmentWish;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class ConfiguredWish extends CommandWish {
    /**
     * Order matters: a reward's index is the one journalled in grant and used to look up
     * actionTypes, so actionTypes needs at least as many entries as rewards.
     */
    private final transient List<Reward> rewards;
    private final transient List<Predicate<ServerPlayer>> requirements;
    public final transient String stableId, definitionHash, definitionJson;
    public final transient List<String> actionTypes;
    /**
     * Null for wishes built through the package constructor; set only through replacing.
     */
    final transient Wish replaced;

    /**
     * Both checks must pass; an empty requirement or reward list passes trivially.
     */
    public boolean eligible(ServerPlayer player) {
        return requirements.stream().allMatch(requirement -> requirement.test(player))
                && rewards.stream().allMatch(reward -> reward.eligible(player));
    }

    public static boolean itemsFit(ServerPlayer player, List<? extends Wish> definitions,
                                   List<Integer> choices) {
        return itemsFit(player, definitions, choices, 0);
    }

    /**
     * start skips that many rewards, counted across the chosen wishes in order, so only the
     * remaining ones are checked. For example, choices [2, 2] where wish 2 has three rewards and
     * start is 4: all of the first copy and the first reward of the second are skipped, and two
     * are checked. A duplicate choice is counted twice.
     */
    static boolean itemsFit(ServerPlayer player, List<? extends Wish> definitions,
                            List<Integer> choices, int start) {
        List<ItemStack> free = null;
        var totals = new HashMap<String, Long>();
        long globalTotal = 0;
        for (Integer selected : choices) {
            // A null or out-of-range choice fails the whole batch; choices that are not
            // ConfiguredWish contribute nothing and consume none of start.
            if (selected == null || selected < 0 || selected >= definitions.size()) return false;
            if (!(definitions.get(selected) instanceof ConfiguredWish wish)) continue;
            for (Reward reward : wish.rewards) {
                if (start > 0) { start--; continue; }
                if (reward instanceof StatReward stat) {
                    var change = stat.change();
                    globalTotal += change.amount();
                    // Running totals span the whole batch. Two +5 rewards on one key give that key
                    // 10 and the global total 10; a further +3 on another key raises the global
                    // total to 13.
                    long total = totals.merge(change.key(), (long) change.amount(), Long::sum);
                    if (!change.fits(Rewards.stats(player), total, globalTotal)) return false;
                }
                if (reward instanceof ItemReward item) {
                    // Copied once, lazily, and shared by every item reward in the batch, so each
                    // reservation sees the space taken by earlier ones.
                    if (free == null) free = inventorySlots(player);
                    if (!item.reserve(free, player.m_150109_().m_6893_())) return false;
                }
            }
        }
        return true;
    }

    /**
     * Works on copies so that reservations never touch the player's real stacks.
     */
    private static List<ItemStack> inventorySlots(ServerPlayer player) {
        var slots = new ArrayList<ItemStack>();
        for (ItemStack stack : player.m_150109_().f_35974_) slots.add(stack.m_41777_());
        if (!player.m_21206_().m_41619_()) slots.add(player.m_21206_().m_41777_());
        return slots;
    }

    ConfiguredWish replacing(Wish original) {
        return new ConfiguredWish(stableId, definitionHash, definitionJson, actionTypes,
                getName(), getDescription(), rewards, requirements, original);
    }

    ConfiguredWish(String stableId, String definitionHash, String definitionJson,
                   List<String> actionTypes, String name, String description,
                   List<Reward> rewards, List<Predicate<ServerPlayer>> requirements) {
        this(stableId, definitionHash, definitionJson, actionTypes, name, description,
                rewards, requirements, null);
    }

    private ConfiguredWish(String stableId, String definitionHash, String definitionJson,
                           List<String> actionTypes, String name, String description,
                           List<Reward> rewards, List<Predicate<ServerPlayer>> requirements,
                           Wish replaced) {
        // No commands are passed to CommandWish; the payout comes from the rewards in grant.
        super(name, description, new String[0]);
        this.replaced = replaced;
        this.stableId = stableId;
        this.definitionHash = definitionHash;
        this.definitionJson = definitionJson;
        // Defensive copies keep later changes to the caller's lists out of the wish; List.copyOf
        // also rejects null elements.
        this.actionTypes = List.copyOf(actionTypes);
        this.requirements = List.copyOf(requirements);
        this.rewards = List.copyOf(rewards);
    }

    public void grant(ServerPlayer player) {
        // While a journal is active, a wish that stopped being eligible after it was chosen is
        // reported as a failure with zero actions completed; otherwise it returns without paying.
        if (!eligible(player)) {
            if (WishJournal.active()) throw new GrantFailure(stableId, 0, rewards.size(),
                    new IllegalStateException("Eligibility changed during grant"));
            return;
        }
        for (int index = 0; index < rewards.size(); index++) {
            try {
                // An action is skipped when the journal refuses the pending record; the second
                // call with true marks the action finished.
                if (!WishJournal.recordAction(stableId, index, false)) continue;
                // In per-action checkpoint mode, the player's tag is captured before the action so
                // that the checkpoint can pair the before and after states.
                CompoundTag before = WishSettlement.checkpointEachAction()
                        ? player.m_20240_(new CompoundTag()) : null;
                rewards.get(index).grant(player);
                // Without per-action mode, before is null and only the final action saves a
                // checkpoint.
                if (index == rewards.size() - 1 || before != null)
                    WishPlayerCheckpoint.save(player, before, actionTypes.get(index));
                WishJournal.recordAction(stableId, index, true);
            } catch (RuntimeException exception) {
                // index equals the number of actions already completed. A failure at index 2 of 5
                // reads "2 of 5 actions returned before action 3 failed".
                throw new GrantFailure(getName(), index, rewards.size(), exception);
            }
        }
    }

    @SuppressWarnings("serial")
    public static final class GrantFailure extends RuntimeException {
        private GrantFailure(String name, int completed, int total, RuntimeException cause) {
            super("Wish " + name + ": " + completed + " of " + total
                    + " actions returned before action " + (completed + 1) + " failed", cause);
        }
    }

    /**
     * Pays one action by index, outside the journal loop. An item reward first re-checks the space
     * on fresh copies and throws rather than paying partially.
     */
    void deliverAction(ServerPlayer player, int index) {
        Reward reward = rewards.get(index);
        if (reward instanceof ItemReward item && !item.reserve(
                inventorySlots(player), player.m_150109_().m_6893_()))
            throw new IllegalStateException("Free inventory space for the outstanding wish");
        reward.grant(player);
    }

    interface Reward {
        void grant(ServerPlayer player);
        default boolean eligible(ServerPlayer player) { return true; }
    }

    /**
     * The scaled variant is used only when the dragonminez version string is exactly "2.2.1"; when
     * that mod is absent, the plain lambda is used.
     */
    static Reward tp(int amount) {
        boolean pinned = ModList.get().getModContainerById("dragonminez")
                .map(versioned -> versioned.getModInfo().getVersion().toString().equals("2.2.1"))
                .orElse(false);
        return pinned ? new ScaledTp(amount) : player -> Rewards.tp(player, amount);
    }

    record ScaledTp(int amount) implements Reward {
        @Override
        public void grant(ServerPlayer player) {
            double before = ExactTrainingPoints.balance(Rewards.stats(player));
            Rewards.tp(player, amount);
            // Written as a negation so that a NaN balance also counts as no increase and fails the
            // action.
            if (!(ExactTrainingPoints.balance(Rewards.stats(player)) > before))
                throw new IllegalStateException("Native TP wish returned without increasing the recipient balance");
        }
    }

    /**
     * Version mismatches fail here, when the wish is built, rather than when it is granted.
     */
    static Reward fixedTp(int amount) {
        var mods = ModList.get();
        if (!mods.getModContainerById("dragonminez").orElseThrow().getModInfo().getVersion().toString().equals("2.2.1"))
            throw new IllegalArgumentException("Fixed TP requires DragonMineZ 2.2.1");
        boolean ultra = mods.isLoaded("dmzultra");
        if (ultra && !mods.getModContainerById("dmzultra").orElseThrow().getModInfo().getVersion().toString().equals("0.7.0"))
            throw new IllegalArgumentException("Fixed TP with Ultra requires version 0.7.0");
        return new FixedTp(amount, ultra);
    }

    record FixedTp(int amount, boolean ultra) implements Reward {
        @Override
        public boolean eligible(ServerPlayer player) {
            // With Ultra installed, the reward is unavailable while UltraRpgWishes reports the
            // player as active.
            return (!ultra || !UltraRpgWishes.active(player))
                    && ExactTrainingPoints.canCredit(Rewards.stats(player), amount);
        }

        @Override
        public void grant(ServerPlayer player) {
            if (!eligible(player)) throw new IllegalStateException("Fixed TP unavailable for this character");
            ExactTrainingPoints.fixed(player, Rewards.stats(player), amount);
            Rewards.sync(player);
        }
    }

    static Reward progressivePotential() {
        return new Reward() {
            @Override
            public boolean eligible(ServerPlayer player) {
                // Available as long as Rewards.next of the current potential is nonzero.
                return Rewards.next(Rewards.potential(player)) != 0;
            }

            @Override
            public void grant(ServerPlayer player) {
                Rewards.potentialWish(player);
            }
        };
    }

    static Reward alignment(int target) {
        // The returned key is discarded; the call runs only on the target, at build time.
        AlignmentWish.key(target);
        return new AlignmentReward(target);
    }

    record AlignmentReward(int target) implements Reward {
        @Override public boolean eligible(ServerPlayer player) { return AlignmentWish.allowed(player, target); }
        @Override public void grant(ServerPlayer player) { AlignmentWish.apply(player, target); }
    }

    enum Recovery { HEALTH, KI, STAMINA }

    static Reward recover(Recovery resource, int amount, boolean percent) {
        return new RecoveryReward(resource, amount, percent);
    }

    record RecoveryReward(Recovery resource, int amount, boolean percent) implements Reward {
        /**
         * A percent value is taken as a share of the maximum, so amount 25 with a maximum of 200
         * adds 50; otherwise the amount is added as is.
         */
        float increment(float maximum) {
            return percent ? maximum * (amount / 100f) : amount;
        }

        @Override
        public void grant(ServerPlayer player) {
            StatsData data = Rewards.stats(player);
            Resources values = data.getResources();
            float maximum = switch (resource) {
                case HEALTH -> player.m_21233_();
                case KI -> data.getMaxEnergy();
                case STAMINA -> data.getMaxStamina();
            };
            float added = increment(maximum);
            switch (resource) {
                case HEALTH -> player.m_5634_(added);
                // Ki and stamina are capped at their maximum here, while health is passed to the
                // player method uncapped; only the two stat resources need a sync.
                case KI -> values.setCurrentEnergy(Math.min(maximum, values.getCurrentEnergy() + added));
                case STAMINA -> values.setCurrentStamina(Math.min(maximum, values.getCurrentStamina() + added));
            }
            if (resource != Recovery.HEALTH) Rewards.sync(player);
        }
    }

    record ExperiencePoints(int amount) implements Reward {
        @Override
        public void grant(ServerPlayer player) {
            player.m_6756_(amount);
        }
    }

    record MasteryReward(FormMasteryWish mastery) implements Reward {
        /**
         * Checks and changes the stats object from Rewards.stats, then syncs after granting.
         */
        @Override public boolean eligible(ServerPlayer player) { return mastery.eligible(Rewards.stats(player)); }
        @Override public void grant(ServerPlayer player) { mastery.grant(Rewards.stats(player)); Rewards.sync(player); }
    }

    /**
     * amount is carried but unused by grant; payout is delegated to the native wish.
     */
    record AttributeReward(int amount, Wish nativeWish) implements Reward {
        @Override
        public void grant(ServerPlayer player) {
            nativeWish.grant(player);
        }
    }

    List<Reward> actions() { return rewards; }

    static Reward xp(int amount) {
        return new ExperiencePoints(amount);
    }

    record StatReward(CharacterStatWish change) implements Reward {
        @Override
        public boolean eligible(ServerPlayer player) {
            // Checks this change alone, passing its own amount as both the key and the global
            // total, whereas itemsFit passes running totals for the batch.
            return change.fits(Rewards.stats(player), change.amount(), change.amount());
        }

        @Override public void grant(ServerPlayer player) { change.grant(Rewards.stats(player)); Rewards.sync(player); }
    }

    record SkillReward(String skill, int level, boolean unlock, Wish nativeWish) implements Reward {
        @Override
        public boolean eligible(ServerPlayer player) {
            return NativeSkillWishes.eligible(Rewards.stats(player), skill, level, unlock);
        }

        @Override
        public void grant(ServerPlayer player) {
            nativeWish.grant(player);
        }
    }

    static Reward item(ResourceLocation id, int amount) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // Rejects ids absent from the registry, and the case where the lookup yields
        // Items.f_41852_, so bad configuration fails at build time.
        if (!ForgeRegistries.ITEMS.containsKey(id) || item == Items.f_41852_)
            throw new IllegalArgumentException("Unknown item " + id);
        return new ItemReward(item, amount);
    }

    private record ItemReward(Item item, int amount) implements Reward {
        /**
         * Tops up matching stacks to limit first, then fills empty slots, mutating the list it is
         * given. For amount 100, limit 64 and one matching slot holding 50: 14 are moved, then
         * empty slots receive 64 and 22. Returns false if anything is left over.
         */
        boolean reserve(List<ItemStack> slots, int maximumStack) {
            int remaining = amount;
            ItemStack sample = new ItemStack(item);
            int limit = Math.min(sample.m_41741_(), maximumStack);
            for (ItemStack slot : slots) {
                if (!ItemStack.m_150942_(slot, sample)) continue;
                int moved = Math.min(remaining, Math.max(0, limit - slot.m_41613_()));
                slot.m_41769_(moved);
                if ((remaining -= moved) == 0) return true;
            }
            for (int index = 0; index < slots.size() && remaining > 0; index++)
                if (slots.get(index).m_41619_()) {
                    int fill = Math.min(remaining, limit);
                    slots.set(index, new ItemStack(item, fill));
                    remaining -= fill;
                }
            return remaining == 0;
        }

        @Override
        public void grant(ServerPlayer player) {
            // In per-action mode, space is re-checked and any leftover throws; otherwise the
            // leftover stack is passed to m_36176_.
            if (WishSettlement.checkpointEachAction() && !reserve(inventorySlots(player), player.m_150109_().m_6893_()))
                throw new IllegalStateException("Inventory capacity changed before item payout");
            int remaining = amount;
            while (remaining > 0) {
                // Stacks are sized by the item's own m_41459_ value, not by the inventory limit
                // that reserve uses.
                ItemStack stack = new ItemStack(item, Math.min(remaining, item.m_41459_()));
                remaining -= stack.m_41613_();
                player.m_150109_().m_36054_(stack);
                if (!stack.m_41619_()) {
                    if (WishSettlement.checkpointEachAction())
                        throw new IllegalStateException("Incomplete inventory payout");
                    player.m_36176_(stack, false);
                }
            }
        }
    }

    static Reward effect(ResourceLocation id, int seconds, int level) {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
        if (effect == null) throw new IllegalArgumentException("Unknown effect " + id);
        // Seconds become ticks at 20 per second, and the level is 1-based while the amplifier is
        // 0-based, so 30 s at level 2 gives 600 ticks and amplifier 1.
        return new EffectReward(effect, seconds * 20, level - 1);
    }

    record EffectReward(MobEffect effect, int ticks, int amplifier) implements Reward {
        MobEffectInstance instance(int duration) {
            return new MobEffectInstance(effect, duration, amplifier);
        }

        @Override
        public void grant(ServerPlayer player) {
            player.m_7292_(instance(ticks));
        }
    }

}
