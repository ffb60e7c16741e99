/*
 * Runs an in-server self-check, switched on by the dmz.master.verify JVM property, that grants
 * real dragon wishes to a fake player and asserts the training-point (TP) results. started
 * registers two TPGainEvent probes and stores the start event, and masterTick later hands it once
 * to execute, which calls run and then runFixture. The static fields are shared state between
 * award and the probes: award arms observing and observedPlayer, and the probes record the input
 * gain, the final gain and the sharing flag, while eventDelta and cancelTP let a test change or
 * cancel the event. Each comparison method swaps config values or the wish registry for its checks
 * and restores them in a finally block. A failed check throws AssertionError, which aborts the run
 * and is logged by execute.
 */
package de.sylaria.dmzbetterballs.verification;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import com.dragonminez.common.wish.wishes.TPSWish;

import de.sylaria.dmzbetterballs.compat.noea.NoeaRequests;
import de.sylaria.dmzbetterballs.core.NativeTPWish;
import de.sylaria.dmzbetterballs.core.PotentialWish;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dmzbetterdragonballs")
public final class WishVerification {
    /**
     * Counts every TPGainEvent the LOWEST probe sees for the observed player; award compares it
     * before and after one action to demand exactly one event per wish.
     */
    private static int tpEvents;
    /**
     * Gain as first seen by the HIGHEST probe; award sets it to -1 beforehand so a wish that posts
     * no event fails the base-input check.
     */
    private static int inputTP;
    private static int processedTP;
    /**
     * Extra TP the LOWEST probe adds to each uncanceled event; nativeEventComparisons sets
     * 250,000, so a 5,000,000 reference without the BP addon must then book 5,250,000.
     */
    private static int eventDelta;
    private static boolean observing;
    private static boolean probing;
    /**
     * When true, the HIGHEST probe cancels the event so every later listener sees it canceled;
     * award then skips the STORY calculation check.
     */
    private static boolean cancelTP;
    private static boolean shared;
    /**
     * Cleared only during plusMasteryComparisons, whose mastery listener changes the gain beyond
     * what calculateTPGain predicts.
     */
    private static boolean checkNativeStory = true;
    /**
     * Config value captured in run before it is forced to 1.0; plusMasteryComparisons puts it back
     * temporarily and run restores it at the end.
     */
    private static double originalPlusMasteryMaximum;
    private static ServerPlayer observedPlayer;
    /**
     * Start event waiting for masterTick; null means nothing is queued.
     */
    private static ServerStartedEvent pending;

    /**
     * Registered at HIGHEST priority, so it records the gain before other listeners alter it.
     * Events for any other player, or outside an award call, are ignored.
     */
    public static void tpInput(DMZEvent.TPGainEvent e) {
        if (!observing || e.getPlayer() != observedPlayer) return;
        inputTP = e.getTpGain();
        shared = e.getShareWithParty();
        if (cancelTP) e.setCanceled(true);
    }

    /**
     * Registered at LOWEST priority with canceled events included, so it counts and reads the gain
     * after all other listeners, even when tpInput canceled the event.
     */
    public static void tpProcessed(DMZEvent.TPGainEvent e) {
        if (!observing || e.getPlayer() != observedPlayer) return;
        tpEvents++;
        // Runs last: optionally adds the test delta, then records the final gain.
        if (!e.isCanceled() && eventDelta != 0) e.setTpGain(e.getTpGain() + eventDelta);
        processedTP = e.getTpGain();
    }

    /**
     * A failure throws AssertionError carrying the check name, which ends the whole run; only a
     * passing check logs a PASS line.
     */
    private static void check(boolean ok, String name) {
        if (!ok) throw new AssertionError(name);
        LoggerFactory.getLogger("BetterBallsTest").info("PASS {}", name);
    }

    @SubscribeEvent
    public static void masterTick(TickEvent.ServerTickEvent e) {
        // Acts only in the END phase of a server tick and only once the server's m_129921_() value
        // has reached 100, so the run happens after start-up rather than inside started.
        if (pending == null || e.phase != TickEvent.Phase.END || e.getServer().m_129921_() < 100) return;
        ServerStartedEvent event = pending;
        // Cleared before executing, so a failing run cannot be picked up again on the next tick.
        pending = null;
        execute(event);
    }

    /**
     * LOWEST priority lets every other ServerStartedEvent listener finish before the event is
     * queued.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void started(ServerStartedEvent event) {
        // Boolean.getBoolean reads a JVM system property; when the property is absent or not
        // "true" nothing is registered.
        if (!Boolean.getBoolean("dmz.master.verify")) return;
        // The probes listen only for the self-check, once a JVM: dmzultra's TP quotes refuse unknown
        // TP listeners.
        if (!probing) {
            // The boolean argument makes both probes receive canceled events too; probing guards
            // registration so a second start in the same JVM does not add duplicate listeners and
            // double-count events.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, DMZEvent.TPGainEvent.class, WishVerification::tpInput);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, DMZEvent.TPGainEvent.class, WishVerification::tpProcessed);
        }
        probing = true;
        pending = event;
    }

    /**
     * Throwable is caught, so a failed check is logged instead of crashing the tick; the finally
     * step calls the server's m_7570_ with false whether the run passed or failed.
     */
    private static void execute(ServerStartedEvent event) {
        try { run(event.getServer()); }
        catch (Throwable t) { LoggerFactory.getLogger("BetterBallsTest").error("WISH VERIFICATION FAILED", t); }
        finally { event.getServer().m_7570_(false); }
    }

    /**
     * Returns 0 without dmzrealtime. Otherwise it finds the BallSet enum constant named SUPER
     * (orElseThrow fails if absent) and calls the static Cooldowns.remaining(player, SUPER),
     * unboxing the result; callers require more than 259,190,000, slightly below 72 hours counted
     * in milliseconds.
     */
    private static long cooldown(ServerPlayer player) throws Exception {
        if (!ModList.get().isLoaded("dmzrealtime")) return 0;
        Class<?> ball = Class.forName("de.sylaria.dmzrealtime.core.BallSet");
        Object superSet = Arrays.stream(ball.getEnumConstants()).filter(v -> ((Enum<?>) v).name().equals("SUPER")).findFirst().orElseThrow();
        return (Long) Class.forName("de.sylaria.dmzrealtime.core.Cooldowns").getMethod("remaining", ServerPlayer.class, ball).invoke(null, player, superSet);
    }

    /**
     * Clears wish cooldowns so the next wish is not blocked. The two branches exclude each other:
     * NoeaBosses keys are cleared only without dmzrealtime, and the reset command runs only with
     * it; with neither mod loaded nothing happens. Callers pass earth, namek or super as set.
     */
    private static void reset(ServerPlayer player, String set) throws Exception {
        // Without dmzrealtime, clear the NoeaBosses cooldown keys directly.
        if (!ModList.get().isLoaded("dmzrealtime") && ModList.get().isLoaded("noeabosses")) {
            Class<?> type = Class.forName("com.butterjaffa.noeabosses.WishCooldowns$Dragon");
            // The private key field of each Dragon enum constant names one tag, which is removed
            // from the PlayerPersisted compound before the compound is written back.
            java.lang.reflect.Field field = type.getDeclaredField("key");
            field.setAccessible(true);
            CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
            for (Object dragon : type.getEnumConstants()) persisted.m_128473_((String) field.get(dragon));
            player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        }
        if (ModList.get().isLoaded("dmzrealtime")) {
            // Runs "dragonball cooldown reset <set>" through the server's command dispatcher,
            // using the player's command source with m_81325_(2) applied.
            player.f_8924_.m_129892_()
                .m_82094_()
                .execute("dragonball cooldown reset " + set,
                    player.f_8924_.m_129893_().m_81329_(player).m_81325_(2));
        }
    }

    private static boolean wish(ServerPlayer player, String id, int index) throws Exception {
        return wish(player, id, index, id);
    }

    /**
     * Spawns a real dragonminez dragon of type id at (1, 150, 1) named for the player, then calls
     * GrantWishC2S's handler body directly with a built NetworkEvent.Context, as if the client had
     * sent the packet. suppliedId goes into the packet and may differ from id, which lets
     * runFixture forge a dragon id. Returns the dragon's hasGrantedWish flag; m_146870_ is called
     * on the dragon in finally even if the handler throws.
     */
    private static boolean wish(ServerPlayer player, String id, int index, String suppliedId) throws Exception {
        net.minecraft.world.entity.EntityType<?> type = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(
            new net.minecraft.resources.ResourceLocation("dragonminez", id));
        DragonWishEntity dragon = (DragonWishEntity) type.m_20615_(player.m_284548_());
        dragon.setDragonDefinitionId(id);
        dragon.setOwnerName(player.m_7755_().getString());
        dragon.m_6034_(1, 150, 1);
        player.m_284548_().m_7967_(dragon);

        // A new server-bound Connection with its own ServerGamePacketListenerImpl for the player
        // backs the context the handler reads.
        net.minecraft.network.Connection con = new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        con.m_129505_(new net.minecraft.server.network.ServerGamePacketListenerImpl(
            player.f_8924_, con, player));
        // Context's constructor is reached reflectively; direction PLAY_TO_SERVER and index 0
        // mimic a client packet.
        java.lang.reflect.Constructor<NetworkEvent.Context> constructor = NetworkEvent.Context.class
            .getDeclaredConstructor(net.minecraft.network.Connection.class, NetworkDirection.class, int.class);
        constructor.setAccessible(true);
        NetworkEvent.Context ctx = constructor.newInstance(con, NetworkDirection.PLAY_TO_SERVER, 0);
        // Looked up by the exact name "lambda$handle$1"; if that name is missing,
        // getDeclaredMethod throws NoSuchMethodException and the run fails.
        java.lang.reflect.Method method = GrantWishC2S.class.getDeclaredMethod(
            "lambda$handle$1", java.util.function.Supplier.class);
        method.setAccessible(true);
        try {
            // The chosen wish index travels as a one-element list, exactly as the packet carries a
            // selection.
            method.invoke(new GrantWishC2S(suppliedId, List.of(index)), (java.util.function.Supplier<NetworkEvent.Context>) () -> ctx);
            return dragon.hasGrantedWish();
        } finally {
            dragon.m_146870_();
        }
    }

    /**
     * Spawns a noeabosses super_shenron at (2, 150, 2), binds it to the player through its
     * configureOwner(UUID) method and sends request option through NoeaRequests with the entity
     * id. Callers use option 5 for the TP reward and option 1 for potential progression. The
     * player flag f_35937_ is held true only for the request, and the dragon gets m_146870_
     * afterwards even on failure.
     */
    private static void noea(ServerPlayer player, int option) throws Exception {
        net.minecraft.world.entity.EntityType<?> type = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(
            new net.minecraft.resources.ResourceLocation("noeabosses", "super_shenron"));
        net.minecraft.world.entity.Entity dragon = type.m_20615_(player.m_284548_());
        dragon.getClass().getMethod("configureOwner", java.util.UUID.class).invoke(dragon, player.m_20148_());
        dragon.m_6034_(2, 150, 2);
        player.m_284548_().m_7967_(dragon);
        player.m_150110_().f_35937_ = true;
        try {
            NoeaRequests.execute(player, dragon.m_19879_(), option);
        } finally {
            player.m_150110_().f_35937_ = false;
            dragon.m_146870_();
        }
    }

    /**
     * Lets the lambdas passed to award throw the checked exceptions of wish and noea.
     */
    private interface Action { void run() throws Exception; }
    /**
     * balance is the TP booked after the action; processed is the final event gain recorded by
     * tpProcessed.
     */
    private record Award(float balance, int processed) { }

    /**
     * Zeroes the balance, resets the probe fields, observes only while action runs (disarmed in
     * finally even on throw), then checks one event, the expected base input and the party-sharing
     * flag. Unless canceled or disabled, the final gain must equal calculateTPGain(base, STORY)
     * plus eventDelta: with no boosts and delta 250,000, a 15,000,000 base must reach 15,250,000.
     */
    private static Award award(ServerPlayer player, String label, int base, Action action) throws Exception {
        Resources resources = Rewards.stats(player).getResources();
        resources.setTrainingPoints(0);
        processedTP = -1; inputTP = -1; shared = false;
        // Captured before the action so only events from this action are counted.
        int before = tpEvents;
        observedPlayer = player; observing = true;
        try { action.run(); }
        finally { observing = false; observedPlayer = null; }
        check(tpEvents == before + 1, label + " posts exactly one native TPGainEvent");
        check(inputTP == base, label + " injects " + base + " base TP into native event");
        check(shared, label + " retains native wish party-sharing flag");
        int nativeExpected = Rewards.stats(player).calculateTPGain(base, com.dragonminez.common.config.TpSource.STORY);
        LoggerFactory.getLogger("BetterBallsTest").info(
            "TP PIPELINE {}: input={}, expected DMZ STORY={}, observed event gain={}, event delta={}, "
                + "canceled={}, balance={}, STORY boosts={}, STORY multiplier={}",
            label, inputTP, nativeExpected, processedTP, eventDelta, cancelTP, resources.getTrainingPoints(),
            com.dragonminez.common.config.ConfigManager.getServerConfig().getGameplay()
                .getTpGainBoosts(com.dragonminez.common.config.TpSource.STORY),
            Rewards.stats(player).getTpSourceMultiplier(com.dragonminez.common.config.TpSource.STORY));
        if (!cancelTP && checkNativeStory) check(
            processedTP == nativeExpected + eventDelta,
            label + " uses native STORY bonus calculation");
        LoggerFactory.getLogger("BetterBallsTest").info("TP COMPARISON {}: base={}, native event gain={}, awarded={}, BP={}",
            label, base, processedTP, resources.getTrainingPoints(), Rewards.stats(player).getBattlePowerExact());
        // balance can differ from processed: runFixture's expectations show the balance doubling
        // when dmzbptpscaling is loaded.
        return new Award(resources.getTrainingPoints(), processedTP);
    }

    /**
     * Builds a copy of the registry where the id's list gains a 5,000,000 TPSWish under a unique
     * marker name, installs it, grants that wish through the real packet path and reinstalls the
     * original map in finally. This gives a normal 5M reward measured with the same pipeline as
     * the upgraded wishes. shenron resets the earth cooldown and any other id the namek one.
     */
    private static Award reference(ServerPlayer player, String id) throws Exception {
        Map<String, List<Wish>> registry = WishManager.getAllWishes();
        List<Wish> original = registry.get(id);
        check(original != null, "native " + id + " reference list exists");
        // Copies are made so the installed fixture never changes the original lists or map.
        ArrayList<Wish> fixture = new ArrayList<>(original);
        String marker = "wish.dmzbetterdragonballs.verification.reference5m." + id;
        fixture.add(new TPSWish(marker, marker + ".desc", 5_000_000));
        HashMap<String, List<Wish>> replacement = new HashMap<>(registry);
        replacement.put(id, fixture);
        DragonWishRegistry.setServerWishes(replacement);
        try {
            List<Wish> actual = WishManager.getAllWishes().get(id);
            // The index is searched in the list WishManager now returns instead of being assumed
            // to be the last position; orElseThrow fails if the marker wish was not installed.
            int index = java.util.stream.IntStream.range(0, actual.size())
                .filter(i -> actual.get(i).getName().equals(marker))
                .findFirst().orElseThrow();
            reset(player, id.equals("shenron") ? "earth" : "namek");
            return award(player, "native " + id + " 5M reference", 5_000_000,
                () -> check(wish(player, id, index), "native " + id + " reference granted through packet handler"));
        } finally {
            DragonWishRegistry.setServerWishes(registry);
        }
    }

    /**
     * Resets the character to a fixed baseline (not android-upgraded, human warrior, no forms,
     * every stat 1, release 100, no bonuses) and then bisects an STR bonus until battle power is
     * 2,000,000, the value the BP addon comparisons rely on.
     */
    private static void calibrateBattlePower(ServerPlayer player) {
        StatsData data = Rewards.stats(player);
        Stats stats = data.getStats();
        data.getStatus().setAndroidUpgraded(false);
        data.getCharacter().setRace("human");
        data.getCharacter().setCharacterClass("warrior");
        data.getCharacter().clearActiveForm();
        data.getCharacter().clearActiveStackForm();
        stats.setStrength(1); stats.setStrikePower(1); stats.setResistance(1);
        stats.setVitality(1); stats.setKiPower(1); stats.setEnergy(1);
        data.getResources().setReleaseLimit(100); data.getResources().setPowerRelease(100);
        data.getBonusStats().clearAllStats();
        // Invariant: low stays on the side below 2,000,000 and high on the side at or above it;
        // 100 halvings of a 1,000,000 range go past double precision.
        double low = 0; double high = 1_000_000;
        for (int i = 0; i < 100; i++) {
            double middle = (low + high) / 2;
            data.getBonusStats().addBonus("STR", "betterballs-verification-bp", "+", middle, false);
            if (data.getBattlePowerExact() < 2_000_000) low = middle; else high = middle;
        }
        // high is applied last because it is the side known to reach the target; the check then
        // allows only 0.000001 of error.
        data.getBonusStats().addBonus("STR", "betterballs-verification-bp", "+", high, false);
        check(Math.abs(data.getBattlePowerExact() - 2_000_000) < 0.000001,
            "real native BP calibrated to 2,000,000 for x2 comparison");
        LoggerFactory.getLogger("BetterBallsTest").info(
            "TP COMPARISON BP addon loaded={}, actual native BP={}",
            ModList.get().isLoaded("dmzbptpscaling"), data.getBattlePowerExact());
    }

    /**
     * Float equality is exact on purpose: with ratio 3, a 5,000,000 reference must give exactly
     * 15,000,000, and the event gains must scale by the same ratio.
     */
    private static void compare(Award reference, Award actual, int ratio, String label) {
        check(actual.balance() == reference.balance() * ratio, label + " has exactly x" + ratio + " normal 5M reference reward");
        check(actual.processed() == reference.processed() * ratio, label + " shares identical native bonus scaling");
    }

    /**
     * Forces tpGainMultiplier to 3.0 and increaseTPGainRelativeToTPCost to 0.0 by reflection and
     * sets STORY boosts to GLOBAL only, so every wish gains the same x3 factor. Namek must then
     * give 3 and Plus or Noea 6 times the reference. All three values are put back in finally;
     * originalBoosts is whatever run installed for STORY.
     */
    private static void nativeBonusComparisons(ServerPlayer player, int namekTP, int superTP,
                                                boolean noea, boolean plus) throws Exception {
        com.dragonminez.common.config.GeneralServerConfig.GameplayConfig gameplay =
            com.dragonminez.common.config.ConfigManager.getServerConfig().getGameplay();
        Map<com.dragonminez.common.config.TpSource, List<com.dragonminez.common.config.TpBoost>> boosts =
            gameplay.getTpGainBoosts();
        List<com.dragonminez.common.config.TpBoost> originalBoosts = boosts.get(
            com.dragonminez.common.config.TpSource.STORY);
        java.lang.reflect.Field global = gameplay.getClass().getDeclaredField("tpGainMultiplier");
        global.setAccessible(true);
        java.lang.reflect.Field progression = gameplay.getClass().getDeclaredField("increaseTPGainRelativeToTPCost");
        progression.setAccessible(true);
        Object originalGlobal = global.get(gameplay);
        Object originalProgression = progression.get(gameplay);
        try {
            global.set(gameplay, 3.0D);
            progression.set(gameplay, 0.0D);

            boosts.put(com.dragonminez.common.config.TpSource.STORY,
            List.of(com.dragonminez.common.config.TpBoost.GLOBAL));
            Award reference = reference(player, "shenron");
            // 5,000,000 × 3 = 15,000,000; with the BP addon the balance doubles to 30,000,000.
            float expected = ModList.get().isLoaded("dmzbptpscaling") ? 30_000_000.0F : 15_000_000.0F;
            check(reference.balance() == expected, "native General x3 bonus applies to normal 5M wish");

            reset(player, "namek");
            compare(reference, award(player, "Namek with native General x3", 15_000_000,
                () -> check(wish(player, "porunga", namekTP), "Namek native-bonus wish granted")), 3, "Namek native General bonus");

            if (plus) {
                reset(player, "super");
                compare(reference, award(player, "DMZPlus with native General x3", 30_000_000,
                    () -> check(wish(player, "super_shenron", superTP), "DMZPlus native-bonus wish granted")),
                    6, "DMZPlus native General bonus");
            }
            if (noea) {
                reset(player, "super");
                compare(reference, award(player, "Noea with native General x3", 30_000_000,
                    () -> noea(player, 5)), 6, "Noea native General bonus");
            }
        } finally {
            global.set(gameplay, originalGlobal);
            progression.set(gameplay, originalProgression);
            boosts.put(com.dragonminez.common.config.TpSource.STORY, originalBoosts);
        }
    }

    /**
     * First phase: a 250,000 delta must be booked exactly once, before the BP addon doubles it;
     * Namek gives 15,000,000 + 250,000 = 15,250,000, or 30,500,000 with the addon. Second phase:
     * canceled events must book 0 while the wish itself still reports success. The finally clears
     * every probe setting even if a check fails.
     */
    private static void nativeEventComparisons(ServerPlayer player, int namekTP, int superTP,
                                                boolean noea, boolean plus) throws Exception {
        boolean bp = ModList.get().isLoaded("dmzbptpscaling");
        try {
            eventDelta = 250_000;
            Award reference = reference(player, "shenron");
            check(reference.balance() == (bp ? 10_500_000 : 5_250_000),
                "normal 5M wish honors another event listener before BP booking");

            reset(player, "namek");
            Award namek = award(player, "Namek with additional TP event listener", 15_000_000,
                () -> check(wish(player, "porunga", namekTP), "Namek event-modified wish granted"));
            check(namek.balance() == (bp ? 30_500_000 : 15_250_000),
                "Namek honors native event modifier exactly once");

            if (plus) {
                reset(player, "super");
                Award result = award(player, "DMZPlus with additional TP event listener", 30_000_000,
                    () -> check(wish(player, "super_shenron", superTP), "DMZPlus event-modified wish granted"));
                check(result.balance() == (bp ? 60_500_000 : 30_250_000),
                    "DMZPlus honors native event modifier exactly once");
            }
            if (noea) {
                reset(player, "super");
                Award result = award(player, "Noea with additional TP event listener", 30_000_000,
                    () -> noea(player, 5));
                check(result.balance() == (bp ? 60_500_000 : 30_250_000),
                    "Noea honors native event modifier exactly once");
            }

            // eventDelta must be 0 here, since the LOWEST probe adds it only to uncanceled events.
            eventDelta = 0; cancelTP = true;
            check(reference(player, "shenron").balance() == 0,
                "native canceled 5M event books no TP");
            reset(player, "namek");
            check(award(player, "Namek canceled native TP event", 15_000_000,
                () -> check(wish(player, "porunga", namekTP), "Namek preserves native wish success when TP event canceled")).balance() == 0,
                "Namek canceled event books no TP");
            if (plus) {
                reset(player, "super");
                check(award(player, "DMZPlus canceled native TP event", 30_000_000,
                    () -> check(wish(player, "super_shenron", superTP), "DMZPlus preserves native success when TP event canceled")).balance() == 0,
                    "DMZPlus canceled event books no TP");
            }
            if (noea) {
                reset(player, "super");
                check(award(player, "Noea canceled native TP event", 30_000_000,
                    () -> noea(player, 5)).balance() == 0, "Noea canceled event books no TP");
            }
        } finally {
            eventDelta = 0; cancelTP = false; observing = false; observedPlayer = null;
        }
    }

    /**
     * Reads the static DMZPlusConfig field by reflection; Class.forName throws unless dmzplus
     * classes are present, so callers check the mod first.
     */
    private static net.minecraftforge.common.ForgeConfigSpec.DoubleValue plusMasteryMaximum() throws Exception {
        return (net.minecraftforge.common.ForgeConfigSpec.DoubleValue) Class.forName("com.kiziro.dmzplus.config.DMZPlusConfig")
            .getField("GRAVITY_MASTERY_MAX_TP_MULTIPLIER").get(null);
    }

    /**
     * Writes the private cachedValue field that ConfigValue.get() returns once cached, changing
     * the value for this run without going through the config spec.
     */
    private static void setMasteryMaximum(net.minecraftforge.common.ForgeConfigSpec.DoubleValue value,
                                          double maximum) throws Exception {
        java.lang.reflect.Field cached = net.minecraftforge.common.ForgeConfigSpec.ConfigValue.class
            .getDeclaredField("cachedValue");
        cached.setAccessible(true);
        cached.set(value, maximum);
    }

    /**
     * Temporarily brings back the original mastery maximum that run replaced with 1.0, requires
     * the real Plus listener to raise the 5M reference, and expects Namek x3 and Super x6 of that
     * raised reference. The STORY formula check is off because the listener adds its own bonus;
     * both settings are restored in finally.
     */
    private static void plusMasteryComparisons(ServerPlayer player, int namekTP, int superTP,
                                               boolean noea) throws Exception {
        net.minecraftforge.common.ForgeConfigSpec.DoubleValue maximum = plusMasteryMaximum();
        double previous = maximum.get();
        try {
            setMasteryMaximum(maximum, originalPlusMasteryMaximum);
            checkNativeStory = false;
            Award reference = reference(player, "shenron");
            check(reference.processed() > 5_000_000,
                "real DMZ Plus Gravity Mastery listener increases normal 5M reward");

            reset(player, "namek");
            compare(reference, award(player, "Namek with original DMZ Plus Gravity Mastery bonus", 15_000_000,
                () -> check(wish(player, "porunga", namekTP), "Namek Plus-mastery wish granted")), 3,
                "Namek DMZ Plus Gravity Mastery");

            reset(player, "super");
            compare(reference, award(player, "DMZPlus Super with original Gravity Mastery bonus", 30_000_000,
                () -> check(wish(player, "super_shenron", superTP), "DMZPlus mastery wish granted")), 6,
                "DMZPlus Super Gravity Mastery");
            if (noea) {
                reset(player, "super");
                compare(reference, award(player, "Noea Super with original DMZ Plus Gravity Mastery bonus", 30_000_000,
                    () -> noea(player, 5)), 6, "Noea DMZ Plus Gravity Mastery");
            }
        } finally {
            setMasteryMaximum(maximum, previous);
            checkNativeStory = true;
        }
    }

    /**
     * Empties STORY boosts and sets the Plus mastery maximum to 1.0 for the fixture, then restores
     * both. existed distinguishes a missing key from a null value so the finally removes the key
     * instead of storing null.
     */
    private static void run(MinecraftServer server) throws Exception {
        // Clear STORY boosts for the run so each path starts from a known multiplier; restored afterwards.
        Map<com.dragonminez.common.config.TpSource, List<com.dragonminez.common.config.TpBoost>> boosts =
            com.dragonminez.common.config.ConfigManager.getServerConfig()
                .getGameplay().getTpGainBoosts();
        boolean existed = boosts.containsKey(com.dragonminez.common.config.TpSource.STORY);
        List<com.dragonminez.common.config.TpBoost> previous = boosts.get(
        com.dragonminez.common.config.TpSource.STORY);
        boosts.put(com.dragonminez.common.config.TpSource.STORY, List.of());
        net.minecraftforge.common.ForgeConfigSpec.DoubleValue plusMaximum = null;
        if (ModList.get().isLoaded("dmzplus")) {
            plusMaximum = plusMasteryMaximum();
            originalPlusMasteryMaximum = plusMaximum.get();
            // Base checks run at a maximum of 1.0; plusMasteryComparisons uses the captured
            // original to measure the mastery bonus.
            setMasteryMaximum(plusMaximum, 1.0D);
        }
        try { runFixture(server); }
        finally {
            if (existed) boosts.put(com.dragonminez.common.config.TpSource.STORY, previous);
            else boosts.remove(com.dragonminez.common.config.TpSource.STORY);
            if (plusMaximum != null) setMasteryMaximum(plusMaximum, originalPlusMasteryMaximum);
            checkNativeStory = true;
        }
    }

    /**
     * Order matters: the fake player and its packet listener come first, then zero TP and
     * calibrated BP, then the 5M references that every later ratio is measured against. Namek,
     * Plus and Noea TP wishes follow, then bonus, mastery and event comparisons, potential
     * progression and finally registry reconciliation.
     */
    private static void runFixture(MinecraftServer server) throws Exception {
        net.minecraftforge.common.util.FakePlayer player = net.minecraftforge.common.util.FakePlayerFactory.get(
            server.m_129783_(), new com.mojang.authlib.GameProfile(
                java.util.UUID.fromString("00000000-0000-0000-0000-000000000333"), "WishTest"));
        player.m_6034_(0, 150, 0);
        net.minecraft.network.Connection con = new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        // Gives the fake player a game packet listener before any wish is granted.
        con.m_129505_(new net.minecraft.server.network.ServerGamePacketListenerImpl(server, con, player));
        Resources resources = Rewards.stats(player).getResources();
        resources.setTrainingPoints(0);
        calibrateBattlePower(player);

        // getMethod reports the class that declares grant; equality with TPSWish shows
        // NativeTPWish does not override it.
        check(NativeTPWish.class.getMethod("grant", ServerPlayer.class).getDeclaringClass() == TPSWish.class,
            "new TP wish inherits the actual native TPSWish.grant unchanged");
        Award normal5M = reference(player, "shenron");
        Award porunga5M = reference(player, "porunga");
        check(normal5M.balance() == porunga5M.balance(),
            "normal Shenron and Porunga 5M use the same native reward pipeline");
        // 5,000,000 with no boosts, or 10,000,000 when the BP addon doubles the booking at
        // 2,000,000 BP.
        float expectedReference = ModList.get().isLoaded("dmzbptpscaling") ? 10_000_000.0F : 5_000_000.0F;
        check(normal5M.balance() == expectedReference,
            "normal 5M reference awards " + (long) expectedReference +
                " with BP addon=" + ModList.get().isLoaded("dmzbptpscaling"));

        Map<String, List<Wish>> lists = WishManager.getAllWishes();
        List<Wish> namek = lists.get("porunga");
        check(namek != null, "Namek wishes loaded");
        // Exactly one upgraded wish must exist, so the first index found is also the only one.
        check(namek.stream().filter(w -> w instanceof NativeTPWish).count() == 1, "exactly one upgraded Namek TP wish");
        int tpIndex = java.util.stream.IntStream.range(0, namek.size())
            .filter(i -> namek.get(i) instanceof NativeTPWish).findFirst().orElseThrow();
        reset(player, "namek");
        Award namekAward = award(player, "real Namek 15M wish", 15_000_000,
            () -> check(wish(player, "porunga", tpIndex), "real Namek TP wish granted"));
        compare(normal5M, namekAward, 3, "Namek 15M");
        check(namekAward.balance() == expectedReference * 3.0F,
            "real Namek15M base gives " + (long) (expectedReference * 3.0F) + " final TP");
        // Item wishes in the Namek list must survive the TP upgrade.
        check(namek.stream().anyMatch(w -> w.getType().startsWith("item")), "Namek other wishes retained");

        // Registers potentialunlock with a maximum of 30 if missing; the checks below map stage to
        // level as (stage - 50) / 5, so level 10 is stage 100, 20 is 150 and 30 is 200.
        Skill skill = Rewards.stats(player).getSkills().getSkill("potentialunlock");
        if (skill == null) {
            Rewards.stats(player).getSkills().registerDefaultSkill("potentialunlock", 30);
            skill = Rewards.stats(player).getSkills().getSkill("potentialunlock");
        }
        skill.setMaxLevel(30);
        skill.setLevel(10); // legacy stage 100
        // Removes a tag left by an earlier run so it cannot affect the Noea progression checks.
        player.getPersistentData().m_128473_("NoeaReleaseCap150");

        boolean noea = ModList.get().isLoaded("noeabosses");
        boolean plus = ModList.get().isLoaded("dmzplus");
        List<Wish> superList = lists.get("super_shenron");
        int potentialIndex = -1;
        int superTP = -1;
        if (plus) {
            check(superList != null, "DMZPlus Super wishes loaded");
            check(superList.stream().filter(w -> w instanceof NativeTPWish).count() == 1,
                "one replaced DMZPlus Super TP wish");
            // The 32 Senzu wish is recognised by its JSON containing both "senzu_bean" and "32".
            check(superList.stream().anyMatch(w -> w.toJson().contains("senzu_bean") && w.toJson().contains("32")),
                "DMZPlus 32 Senzu retained");
            check(superList.stream().filter(w -> w instanceof PotentialWish).count() == 1,
                "one progressive potential slot");
            // Keeps the last match, which is the only one because both counts were just checked to
            // be 1.
            for (int i = 0; i < superList.size(); i++) {
                if (superList.get(i) instanceof PotentialWish) potentialIndex = i;
                if (superList.get(i) instanceof NativeTPWish) superTP = i;
            }
            // Copied into an effectively final local so the lambda can use it.
            int selectedSuperTP = superTP;
            reset(player, "super");
            Award plusAward = award(player, "real DMZPlus Super 30M wish", 30_000_000,
                () -> check(wish(player, "super_shenron", selectedSuperTP), "real DMZPlus TP wish granted"));
            compare(normal5M, plusAward, 6, "DMZPlus Super 30M");
            check(plusAward.balance() == expectedReference * 6.0F,
                "DMZPlus30M base gives " + (long) (expectedReference * 6.0F) + " final TP");
            // No reset follows a successful Plus wish, so the shared SUPER cooldown must make the
            // immediate Noea request leave the balance unchanged.
            if (ModList.get().isLoaded("dmzrealtime")) {
                check(cooldown(player) > 259_190_000L, "DMZPlus success commits 72h SUPER");
                if (noea) {
                    noea(player, 5);
                    check(resources.getTrainingPoints() == plusAward.balance(), "DMZPlus cooldown blocks Noea reward");
                }
            }
        }

        if (noea) {
            reset(player, "super");
            Award noeaAward = award(player, "real Noea Super 30M wish", 30_000_000, () -> noea(player, 5));
            compare(normal5M, noeaAward, 6, "Noea Super 30M");
            check(noeaAward.balance() == expectedReference * 6.0F,
                "Noea30M base gives " + (long) (expectedReference * 6.0F) + " final TP");
            if (ModList.get().isLoaded("dmzrealtime")) {
                check(cooldown(player) > 259_190_000L, "Noea success commits 72h SUPER");
                if (plus) {
                    // Same cross-check in reverse: after Noea succeeds, a Plus wish must book
                    // nothing.
                    wish(player, "super_shenron", superTP);
                    check(resources.getTrainingPoints() == noeaAward.balance(), "Noea cooldown blocks DMZPlus reward");
                }
            }
        }

        // nativeEventComparisons runs last, and its finally leaves probe state cleared for the
        // progression checks.
        nativeBonusComparisons(player, tpIndex, superTP, noea, plus);
        if (plus) plusMasteryComparisons(player, tpIndex, superTP, noea);
        nativeEventComparisons(player, tpIndex, superTP, noea, plus);

        if (noea || plus) {
            // Each stage must be the only next one offered. The grant goes through Noea option 1,
            // except at 175 when Plus is also loaded, so both paths are exercised. The skill then
            // survives a save/load round trip plus a max-level refresh: 175 must give level (175 -
            // 50) / 5 = 25.
            for (int stage : new int[] {150, 175, 200}) {
                check(Rewards.next(Rewards.potential(player)) == stage, "only next potential stage " + stage);
                reset(player, "super");
                if (noea && (!plus || stage != 175)) noea(player, 1);
                else wish(player, "super_shenron", potentialIndex);
                check(Rewards.potential(player) == stage, "real wish progression reaches " + stage);
                Skills savedSkills = new Skills();
                savedSkills.load(Rewards.stats(player).getSkills().save());
                savedSkills.refreshNonFormSkillMaxLevels();
                check(savedSkills.getSkill("potentialunlock").getLevel() == (stage - 50) / 5,
                    "native save/load and config refresh preserve " + stage);
                if (ModList.get().isLoaded("dmzrealtime")) {
                    check(cooldown(player) > 259_190_000L, "potential wish commits 72h SUPER at " + stage);
                }
            }
            check(Rewards.next(Rewards.potential(player)) == 0, "no potential wish beyond 200");
            if (plus) {
                reset(player, "super");
                // Spawns super_shenron but sends "shenron" as the packet id; the grant must fail
                // and potential must stay at 200.
                check(!wish(player, "super_shenron", potentialIndex, "shenron")
                    && Rewards.potential(player) == 200, "forged dragon type cannot spend maxed potential wish");
            }
            // At the cap, potentialWish must refuse without lowering or granting again.
            check(!Rewards.potentialWish(player) && Rewards.potential(player) == 200, "no downgrade/repeated grant at cap");
            // Legacy levels map directly: 20 offers 175, 25 offers 200, and 35 with a maximum of
            // 40 offers nothing and keeps level 35.
            skill.setLevel(20);
            check(Rewards.next(Rewards.potential(player)) == 175, "legacy level20 player sees 175");
            skill.setLevel(25);
            check(Rewards.next(Rewards.potential(player)) == 200, "legacy level25 player sees 200");
            skill.setMaxLevel(40); skill.setLevel(35);
            check(Rewards.next(Rewards.potential(player)) == 0 && !Rewards.potentialWish(player) && skill.getLevel() == 35,
                "above200 never downgraded");
        }

        // Captured before the map is reinstalled, so the Toronbo list can be compared after
        // reconciliation; the check is skipped when no such list exists.
        List<Wish> cereal = lists.get("toronbo");
        Skills restored = new Skills();
        restored.load(Rewards.stats(player).getSkills().save());
        check(restored.getSkill("potentialunlock").getLevel()
            == Rewards.stats(player).getSkills().getSkill("potentialunlock").getLevel(),
            "actual native skill NBT preserves progression");
        // Reinstalls the loaded map; the checks that follow require Toronbo to be unchanged and
        // Porunga to still hold exactly one upgraded TP wish.
        DragonWishRegistry.setServerWishes(lists);
        if (cereal != null) check(WishManager.getAllWishes().get("toronbo").equals(cereal), "Cereal Toronbo wishes unchanged");
        check(WishManager.getAllWishes().get("porunga").stream().filter(w -> w instanceof NativeTPWish).count() == 1,
            "registry reconciliation creates no duplicates");
        // Logged only when every earlier check has passed, because any failure throws first.
        check(true, "ALL BETTER BALLS CHECKS PASSED");
    }
}
