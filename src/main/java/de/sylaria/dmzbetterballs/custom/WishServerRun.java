/*
 * Ties wish transactions to one server run: each MinecraftServer gets a single instance with a
 * random run id and a transactions directory under the world folder. Forge events drive recovery
 * before levels load and settlement at login. They also drive periodic ticks for optional
 * integrations and put back the granted flag on saved dragons whose log reached
 * PLAYER_AND_COOLDOWN_COMMITTED. At start the scope markers are indexed and reported. At stop the
 * orderly-stop file is written, but only when a stopping event was seen and this run reserved at
 * least one wish.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;

import de.sylaria.dmzbetterballs.compat.noea.NoeaCatalog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dmzbetterdragonballs")
public final class WishServerRun {
    /**
     * Weak keys let a discarded server drop its run, and stopped also removes it explicitly.
     */
    private static final WeakHashMap<MinecraftServer, WishServerRun> runs = new WeakHashMap<>();
    /**
     * Serves as the session id in scope markers and as the "run=" value in reservations.
     */
    private final UUID id = UUID.randomUUID();
    /**
     * stopping is set by the stopping event, used by a successful reserve, and indexed once the
     * legacy logs have been indexed for this run.
     */
    private boolean stopping, used, indexed;
    private final Path root;

    private WishServerRun(MinecraftServer server) {
        this.root = server.m_129843_(LevelResource.f_78182_)
                .resolve("data/better-dragon-balls/transactions");
    }

    public static WishServerRun get(MinecraftServer server) {
        return runs.computeIfAbsent(server, WishServerRun::new);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeLevels(ServerAboutToStartEvent event) throws IOException {
        if (ModList.get().getModContainerById("dmzultra").filter(mod -> "0.7.0"
                .equals(mod.getModInfo().getVersion().toString())).isPresent())
            UltraNativeCheckpoint.recoverBeforeLevelLoad(event.getServer()
                    .m_129843_(LevelResource.f_78182_));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WishSettlement.recover(player);
            if (ModList.get().getModContainerById("dmzultra").filter(mod -> "0.7.0"
                    .equals(mod.getModInfo().getVersion().toString())).isPresent())
                player.f_8924_.execute(() -> UltraWishClaim.recover(player));
            if (ModList.get().isLoaded("noeabosses")) NoeaCatalog.onLogin(player);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase and once every 20 ticks of the player's f_19797_ counter.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 20 == 0) {
            if (ModList.get().getModContainerById("dmzultra").filter(mod -> "0.7.0"
                    .equals(mod.getModInfo().getVersion().toString())).isPresent())
                UltraWishClaim.tick(player);
            if (ModList.get().isLoaded("noeabosses")) NoeaCatalog.onTick(player);
        }
    }

    @SubscribeEvent
    public static void dragonLoaded(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof DragonWishEntity dragon) || dragon.hasGrantedWish()) return;
        Path log = WishServerRun.get(level.m_7654_()).root.resolve(dragon.m_20148_() + ".log");
        try {
            // Only a log ending in the committed record marks the dragon spent. A read error is
            // logged and leaves the dragon unchanged.
            if (Files.isRegularFile(log) && "PLAYER_AND_COOLDOWN_COMMITTED"
                    .equals(WishReview.lastRecord(log)))
                restoreSpentDragon(dragon);
        } catch (IOException error) {
            LoggerFactory.getLogger("BetterDragonBalls")
                    .warn("Cannot verify saved summon {}", dragon.m_20148_(), error);
        }
    }

    /**
     * Idempotent: a dragon that has already granted its wish is not touched or logged again.
     */
    static void restoreSpentDragon(DragonWishEntity dragon) {
        if (dragon.hasGrantedWish()) return;
        dragon.setGrantedWish(true);
        LoggerFactory.getLogger("BetterDragonBalls")
                .info("Restored completed wish on saved summon {}", dragon.m_20148_());
    }

    Path craftedSlot(UUID set, int epoch, int slot) {
        return WishJournal.craftedSlot(root, set, epoch, slot);
    }

    /**
     * Files.notExists is false when existence cannot be determined, so an unreadable log path also
     * counts as reserved.
     */
    public boolean reserved(UUID summon) {
        return !Files.notExists(root.resolve(summon + ".log"));
    }

    /**
     * Refuses while any journal is active, or when an existing log cannot be resumed for this
     * scope. Otherwise it hands back this run's id.
     */
    UUID newIntent(UUID summon, String scope) throws IOException {
        Path log = root.resolve(summon + ".log");
        if (WishJournal.active() || !Files.notExists(log) && !WishJournal.canResume(log, scope))
            throw new IOException("An existing reservation prevents a new wish intent");
        return id;
    }

    public void check(String scope) throws IOException { check(scope, null); }
    void check(String scope, UUID verifiedContinuation) throws IOException {
        // Legacy logs are indexed lazily, once per run, in case the started handler has not done
        // it.
        if (!indexed) { WishScope.indexLegacy(root); indexed = true; }
        WishScope.check(root, scope, id, verifiedContinuation);
    }

    WishJournal continueWish(UUID summon, WishSettlement.Continuation proof) throws IOException {
        return WishJournal.continueAt(root.resolve(summon + ".log"), summon, proof);
    }

    /**
     * Scope markers are checked before the journal is created, and the scope is marked only after
     * it exists.
     */
    public WishJournal reserve(String scope, UUID summon, String selection) throws IOException {
        check(scope);
        WishJournal journal = WishJournal.reserveScoped(root, summon, "run=" + id + " " + selection, scope);
        try {
            WishScope.mark(root, scope, id, summon);
            used = true;
            return journal;
        } catch (IOException | RuntimeException failure) {
            journal.close();
            throw failure;
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        WishServerRun run = get(event.getServer());
        try {
            WishScope.indexLegacy(run.root);
            run.indexed = true;
            WishScope.reportInterrupted(run.root, message -> LoggerFactory.getLogger("BetterDragonBalls").warn("{}", message));
        } catch (IOException | RuntimeException error) {
            LoggerFactory.getLogger("BetterDragonBalls").error("Could not inspect wish recovery records. Check /bdb incidents open", error);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        WishServerRun run = runs.get(event.getServer());
        if (run != null) run.stopping = true;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The run is removed whatever happens. The closed file is written only after a seen
        // stopping event and a used run, and a failure to write it is only logged.
        WishServerRun run = runs.remove(event.getServer());
        if (run == null || !run.stopping || !run.used) return;
        try {
            WishScope.orderlyStop(run.root, run.id);
        } catch (IOException failure) {
            LoggerFactory.getLogger("BetterDragonBalls").error("Could not mark orderly wish server shutdown", failure);
        }
    }
}
