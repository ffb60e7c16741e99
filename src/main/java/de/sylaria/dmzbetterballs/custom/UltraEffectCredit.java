/*
 * Decides whether a wish may reward a status effect, records the reward as before/after NBT
 * fields, and later reconciles and reapplies it. available and availableAfter run canGrant, which
 * requires a supported effect, matching mod jar digests, only the listed listeners on the event
 * bus, and no open effects-changed advancement criterion that the projected effects would satisfy.
 * evaluated builds the outcome tag with start tick, wall time and process id. forMerge uses these
 * to work out the remaining duration against saved player states. patch writes the result into
 * saved data; grant applies it to the live player, and both evaluated and grant recheck available
 * first.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.jjk.technique.TechniqueService;

import de.sylaria.dmzbetterballs.mixin.compat.ultra.WishEffectCriteriaAccess;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EffectsChangedTrigger;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.ASMEventHandler;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.LoggerFactory;

final class UltraEffectCredit {
    /**
     * Key under which both the "Before" and "After" compounds of an outcome hold the effect,
     * either as a saved instance or as an absence marker.
     */
    static final String FIELD = "WishNightVision";
    private static final String ID = "minecraft:night_vision";
    /**
     * Random for each JVM run, so forMerge can tell whether an outcome was written by the current
     * server process.
     */
    private static final UUID PROCESS = UUID.randomUUID();
    /**
     * Handler names, as class and method, that verified accepts as listeners for
     * MobEffectEvent.Applicable; any other listener makes a grant unavailable.
     */
    private static final Set<String> APPLICABLE = Set.of("com.dmzultra.r3.combat.control.ControlEvents onEffectApplicable",
            "com.dmzultra.jjk.vessel.VesselService onEffect", "com.dmzultra.jjk.technique.blood.BloodManipulation$Events effect",
            "com.dmzultra.jjk.technique.heavenly.HeavenlyRestriction$Events effect");
    private static final Set<String> ADDED = Set.of("de.sylaria.dmzbetterkiattacks." + "Combat" + "Penalties effectAdded",
            "com.dragonminez.server.events.EntitiesEvents onStunApplied");

    private UltraEffectCredit() {}

    static final class Binaries {
        /**
         * Evaluated once when the class loads: each required jar must hash to its SHA-256 digest,
         * and dmzbetterkiattacks is checked only when it is loaded.
         */
        static final boolean CHECKED = matchesJar("dmzultra", "fe05d0b31b72f3035a264b89ba09fe0b16fc003c288069da5609fbc30da78b94")
                && matchesJar("dragonminez", "039ce26942145cfa3c9d5619b7967b08d5b7ed3316157f88dc383f0b89568181")
                && (!ModList.get().isLoaded("dmzbetterkiattacks")
                || matchesJar("dmzbetterkiattacks", "914198f37af9eb0f0572ef43d6477af2c3e991e2c457a9254bc56e59a6cb3f20"));

        static boolean matchesJar(String mod, String expected) {
            try {
                // A missing mod, an unreadable file or a missing algorithm all fall into the catch
                // and count as a mismatch.
                var file = ModList.get().getModFileById(mod).getFile().getFilePath();
                var digest = MessageDigest.getInstance("SHA-256");
                try (var stream = new DigestInputStream(Files.newInputStream(file), digest)) {
                    stream.transferTo(OutputStream.nullOutputStream());
                }
                return HexFormat.of().formatHex(digest.digest()).equals(expected);
            } catch (Exception ex) {
                return false;
            }
        }
    }

    static boolean verified(Event event, Set<String> handlers) {
        // Builds the JVM descriptor that ASM handler names end with, e.g.
        // MobEffectEvent$Applicable gives
        // "(Lnet/minecraftforge/event/entity/living/MobEffectEvent$Applicable;)V".
        String signature = "(L" + event.getClass().getName().replace('.', '/') + ";)V";
        boolean[] valid = {true};
        // The dispatcher lambda never invokes the listeners; it only inspects them, so no handler
        // runs. An event with no listeners stays valid.
        MinecraftForge.EVENT_BUS.post(event, (listener, sample) -> {
            // Priority markers in the listener list are skipped.
            if (listener instanceof EventPriority) { return; }
            if (listener.getClass() != ASMEventHandler.class || handlers.stream().noneMatch(name ->
                    listener.toString().equals("ASM: class " + name + signature))) {
                valid[0] = false;
            }
        });
        return valid[0];
    }

    private static boolean triggersAdvancement(ServerPlayer p, List<ConfiguredWish.EffectReward> prior, MobEffectInstance effect) {
        // Projects the effect map as it would be after this grant: the player's map from m_21221_,
        // then each earlier reward of the same wish, then the new effect, each replacing any entry
        // for the same effect.
        var projected = new HashMap<MobEffect, MobEffectInstance>(p.m_21221_());
        for (var earlier : prior) { projected.put(earlier.effect(), earlier.instance(earlier.ticks())); }
        projected.put(effect.m_19544_(), effect);
        for (var advancement : p.f_8924_.m_129889_().m_136028_()) {
            for (var criterion : advancement.m_138325_().entrySet()) {
                if (criterion.getValue().m_11416_() instanceof EffectsChangedTrigger.TriggerInstance trigger) {
                    var progress = p.m_8960_().m_135996_(advancement);
                    var condition = progress.m_8214_(criterion.getKey());
                    // Only criteria still open according to m_8193_ and m_12911_ are considered,
                    // so criteria already reached cannot block a grant.
                    if (!progress.m_8193_() && condition != null && !condition.m_12911_()) {
                        var test = (WishEffectCriteriaAccess) (Object) trigger;
                        // A criterion blocks the grant only when its source predicate is
                        // ContextAwarePredicate.f_285567_ and its effects predicate matches the
                        // projected map.
                        if (test.betterballs$source() == ContextAwarePredicate.f_285567_
                                && test.betterballs$effects().m_56561_(projected)) { return true; }
                    }
                }
            }
        }
        return false;
    }

    static boolean available(ServerPlayer p, ConfiguredWish.EffectReward reward) {
        // Catching LinkageError as well as runtime errors means a failure to link against the
        // other mods' classes, such as TechniqueService, reports the effect as unavailable instead
        // of propagating.
        try { return canGrant(p, List.of(), reward); }
        catch (RuntimeException | LinkageError error) {
            LoggerFactory.getLogger("BetterDragonBalls").warn("Cannot evaluate native status effect for {}", p.m_20148_(), error);
            return false;
        }
    }

    static boolean availableAfter(ServerPlayer p, List<ConfiguredWish.EffectReward> prior, ConfiguredWish.EffectReward reward) {
        if (prior.isEmpty()) { return available(p, reward); }
        // Two rewards of the same effect in one wish are refused, since the projection map could
        // hold only one of them.
        for (var earlier : prior) {
            if (earlier.effect() == reward.effect()) { return false; }
        }
        try { return canGrant(p, prior, reward); }
        catch (RuntimeException | LinkageError error) {
            LoggerFactory.getLogger("BetterDragonBalls").warn("Cannot evaluate native status effects for {}", p.m_20148_(), error);
            return false;
        }
    }

    static boolean supported(MobEffect effect) {
        return effect == MobEffects.f_19611_ || effect == MobEffects.f_19608_
                || effect == MobEffects.f_19607_ || UltraStunCredit.isStun(effect);
    }

    private static boolean canGrant(ServerPlayer p, List<ConfiguredWish.EffectReward> prior, ConfiguredWish.EffectReward reward) {
        // Cheap checks run before the event bus and advancement scans. The 0 to 127 amplifier
        // range keeps the value within a signed byte.
        if (!supported(reward.effect()) || !p.m_6084_() || p.m_21023_(reward.effect())
                || !p.f_8924_.m_18695_() || !Binaries.CHECKED
                || reward.ticks() <= 0 || reward.amplifier() < 0 || reward.amplifier() > 127) { return false; }
        if (UltraStunCredit.isStun(reward.effect()) && !UltraStunCredit.available(p, reward.amplifier())) { return false; }
        var effect = reward.instance(reward.ticks());
        // Both event types must have only their listed listeners; Added is built with null for its
        // other two arguments.
        return verified(new MobEffectEvent.Applicable(p, effect), APPLICABLE)
                && verified(new MobEffectEvent.Added(p, null, effect, null), ADDED)
                && !TechniqueService.holds(p, "heavenly_restriction")
                && !triggersAdvancement(p, prior, effect);
    }

    /**
     * Builds the description of a reward: f_19611_ is quoted as type "night_vision" without an id,
     * and every other effect as "status_effect" with its registry id, both with ticks and
     * amplifier.
     */
    static CompoundTag quote(ConfiguredWish.EffectReward reward) {
        var quote = new CompoundTag();
        if (reward.effect() == MobEffects.f_19611_) { quote.m_128359_("Type", "night_vision"); }
        else {
            quote.m_128359_("Type", "status_effect");
            quote.m_128359_("Effect", ForgeRegistries.MOB_EFFECTS.getKey(reward.effect()).toString());
        }
        quote.m_128405_("Ticks", reward.ticks());
        quote.m_128405_("Amplifier", reward.amplifier());
        return quote;
    }

    /** Records the effect state before and after granting the reward, together with its start time. */
    static CompoundTag evaluated(ServerPlayer p, CompoundTag before, CompoundTag receipt,
            ConfiguredWish.EffectReward reward) throws IOException {
        // Availability is checked again because the player may have changed since the reward was
        // offered.
        if (!available(p, reward)) { throw new IOException("Status effect recipient changed before payment delivery"); }
        var result = new CompoundTag();
        var oldFields = new CompoundTag();
        oldFields.m_128365_(FIELD, absent(ForgeRegistries.MOB_EFFECTS.getKey(reward.effect()).toString()));
        result.m_128365_("Before", oldFields);
        var newFields = new CompoundTag();
        // The After value is the full saved instance at its full duration; forMerge later shortens
        // its Duration.
        newFields.m_128365_(FIELD, reward.instance(reward.ticks()).m_19555_(new CompoundTag()));
        if (UltraStunCredit.isStun(reward.effect())) {
            // A stun reward is refused while a stun state from an earlier outcome is still stored
            // in before.
            if (!UltraStunCredit.read(before).m_128456_()) { throw new IOException("Previous stun revision still active"); }
            oldFields.m_128365_("WishStunConsequences", new CompoundTag());
            newFields.m_128365_("WishStunConsequences",
                    UltraStunCredit.expected(reward.effect(), p.f_8924_.m_129783_().m_46467_(), reward.ticks()));
        }
        result.m_128365_("After", newFields);
        // Copies of the prior and new receipts let the outcome be matched against player states
        // later.
        result.m_128365_("BeforeReceipt", before.m_128469_("ForgeData").m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
        result.m_128365_("Receipt", receipt.m_6426_());
        result.m_128362_("EffectProcess", PROCESS);
        // Start tick, start wall time and process id feed remaining through forMerge.
        result.m_128356_("EffectStartTick", p.f_8924_.m_129783_().m_46467_());
        result.m_128356_("EffectStartMillis", System.currentTimeMillis());
        return result;
    }

    /** An empty tag stands for absent night vision; any other absent effect records its id. */
    private static CompoundTag absent(String id) {
        var result = new CompoundTag();
        if (!ID.equals(id)) { result.m_128359_("AbsentEffect", id); }
        return result;
    }

    private static boolean isAbsent(CompoundTag value) {
        // Type 8 is the NBT string type, so only a string AbsentEffect counts as a marker; a saved
        // instance carries forge:id instead.
        return value.m_128456_() || value.m_128425_("AbsentEffect", 8);
    }

    /**
     * Resolves the effect id for any of the three encodings: an empty tag means night vision, a
     * marker gives its AbsentEffect, and a saved instance gives forge:id.
     */
    private static String id(CompoundTag value) {
        if (value.m_128456_()) { return ID; }
        return value.m_128441_("AbsentEffect") ? value.m_128461_("AbsentEffect") : value.m_128461_("forge:id");
    }

    static CompoundTag stored(CompoundTag data) { return stored(data, ID); }

    /**
     * Scans the compound entries of ActiveEffects and returns the first whose forge:id equals id.
     * An entry without forge:id but with a numeric Id is resolved through m_19453_ and compared by
     * registry key. If nothing matches, a new empty tag is returned, which callers read as absent.
     */
    private static CompoundTag stored(CompoundTag data, String id) {
        for (var tag : data.m_128437_("ActiveEffects", 10)) {
            var effect = (CompoundTag) tag;
            if (id.equals(effect.m_128461_("forge:id"))) { return effect; }
            if (!effect.m_128441_("forge:id") && effect.m_128425_("Id", 99)) {
                var legacy = MobEffect.m_19453_(effect.m_128451_("Id"));
                if (legacy != null && new ResourceLocation(id).equals(ForgeRegistries.MOB_EFFECTS.getKey(legacy))) { return effect; }
            }
        }
        return new CompoundTag();
    }

    static boolean matches(CompoundTag data, CompoundTag expected) {
        var current = stored(data, id(expected));
        // An absent expectation holds only when the effect is not stored at all; otherwise the
        // stored entry must equal the expected tag in every field, duration included.
        return isAbsent(expected) ? current.m_128456_() : current.equals(expected);
    }

    static void patch(CompoundTag data, CompoundTag effect) {
        if (isAbsent(effect)) { return; }
        // Refuses to add a second entry for an effect that is already stored, so stored never has
        // two candidates for one id.
        if (!stored(data, id(effect)).m_128456_()) {
            throw new IllegalStateException("Another instance of the effect is already active");
        }
        var effects = data.m_128437_("ActiveEffects", 10);
        effects.add(effect.m_6426_());
        // Writing the list back makes sure ActiveEffects exists in data even when it held no list
        // before.
        data.m_128365_("ActiveEffects", effects);
    }

    /** Within the same process only game ticks count; otherwise elapsed wall time counts as well. */
    static int remaining(int ticks, long gameAge, long wallAgeMillis, boolean sameProcess) {
        // A negative wall age from another process counts as expired. Example: 200 ticks with game
        // age 40 in the same process leaves 160. From another process with 5000 ms, 5000/50 = 100
        // ticks outweighs 40, leaving 100.
        if (ticks <= 0 || !sameProcess && wallAgeMillis < 0L) { return 0; }
        long elapsed = Math.max(0L, gameAge);
        if (!sameProcess) { elapsed = Math.max(elapsed, wallAgeMillis / 50L); }
        // The cast cannot overflow because elapsed is below ticks here.
        return elapsed >= ticks ? 0 : ticks - (int) elapsed;
    }

    static CompoundTag forMerge(ServerPlayer p, CompoundTag outcome, List<CompoundTag> states) throws IOException {
        return forMerge(outcome, states, p.f_8924_.m_129783_().m_46467_(), System.currentTimeMillis(), PROCESS);
    }

    static CompoundTag forMerge(CompoundTag outcome, List<CompoundTag> states, long gameTime, long nowMillis, UUID process)
            throws IOException {
        var copy = outcome.m_6426_();
        // fields and effect belong to the copy, so the writes below change the returned tag and
        // never outcome.
        var fields = copy.m_128469_("After");
        var effect = fields.m_128469_(FIELD);
        // Duration left since the effect was granted, measured in game ticks and, across processes, wall time.
        int ticks = remaining(effect.m_128451_("Duration"), gameTime - outcome.m_128454_("EffectStartTick"),
                nowMillis - outcome.m_128454_("EffectStartMillis"), process.equals(outcome.m_128342_("EffectProcess")));
        Integer paidDuration = null;
        for (var state : states) {
            // Only states that WishActionResult classifies as AFTER for this outcome take part.
            if (WishActionResult.state(state, outcome) != WishActionResult.State.AFTER) { continue; }
            var existing = stored(state, id(effect));
            if (existing.m_128456_()) {
                // The effect is no longer present in this state.
                paidDuration = 0;
                continue;
            }
            // Apart from Duration, the stored entry must equal the paid instance, and its Duration
            // must lie between 0 and the paid duration. Otherwise another grant is using the slot.
            var expected = effect.m_6426_();
            expected.m_128405_("Duration", existing.m_128451_("Duration"));
            if (!expected.equals(existing) || existing.m_128451_("Duration") < 0
                    || existing.m_128451_("Duration") > effect.m_128451_("Duration")) {
                throw new IOException("Another effect occupies the paid status effect revision");
            }
            int current = existing.m_128451_("Duration");
            // The shortest duration left across matching states wins, and a state without the
            // effect forces 0. Without any AFTER state, the time-based estimate stays in use.
            paidDuration = paidDuration == null ? current : Math.min(paidDuration.intValue(), current);
        }
        if (paidDuration != null) { ticks = paidDuration; }
        if (fields.m_128441_("WishStunConsequences")) {
            // For stuns, UltraStunCredit gets the last word on the tick count.
            ticks = UltraStunCredit.reconcile(outcome, states, fields, ticks, gameTime);
        }
        // An expired effect is recorded as absent.
        if (ticks == 0) { fields.m_128365_(FIELD, absent(id(effect))); }
        else { effect.m_128405_("Duration", ticks); }
        return copy;
    }

    static boolean grant(ServerPlayer player, CompoundTag effect) {
        // An absence marker needs nothing applied and counts as granted.
        if (isAbsent(effect)) { return true; }
        var instance = MobEffectInstance.m_19560_(effect);
        if (instance == null || !supported(instance.m_19544_())) { return false; }
        // The reward is rebuilt from the parsed instance, so grant goes through the same
        // availability checks as a new wish.
        var reward = new ConfiguredWish.EffectReward(instance.m_19544_(), instance.m_19557_(), instance.m_19564_());
        // After applying the effect, the player is saved to a new tag, and the grant succeeds only
        // if the stored entry equals the requested tag exactly.
        return available(player, reward) && player.m_7292_(reward.instance(reward.ticks()))
                && matches(player.m_20240_(new CompoundTag()), effect);
    }
}
