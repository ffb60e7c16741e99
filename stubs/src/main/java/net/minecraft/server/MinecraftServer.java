// Stand-in for Minecraft's MinecraftServer (SRG names): the integrated server: world folder, levels, players, tick, task queue, saving.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer extends BlockableEventLoop {
    /** storageSource */
    private final LevelStorageSource.LevelStorageAccess f_129744_;
    private final WorldData worldData;
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private int tickCount;
    private boolean running = true;
    private GameProfile singleplayerProfile;

    public MinecraftServer(Path worldRoot) {
        Path root = worldRoot.toAbsolutePath().normalize();
        this.f_129744_ = new LevelStorageSource(root.getParent()).m_78260_(root.getFileName().toString());
        this.worldData = new WorldData(root.getFileName().toString(), f_129744_.standin$readData());
    }

    /** loadLevel: creates the overworld and adds the entities saved with it. */
    public void m_130006_() {
        // Only the overworld is created here, whereas Minecraft's loadLevel creates every
        // dimension of the world.
        ServerLevel overworld = new ServerLevel(this, Level.f_46428_, m_129843_(LevelResource.f_78182_));
        levels.put(Level.f_46428_, overworld);
        overworld.standin$loadEntities();
    }

    /** reloadResources: the data packs load again; each listener mods add to AddReloadListenerEvent reloads. */
    public CompletableFuture<Void> m_129861_(Collection<String> packs) {
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        // The packs argument is ignored and each listener runs at once against an empty resource
        // manager, so the returned future is already complete, whereas Minecraft loads the packs
        // asynchronously.
        for (PreparableReloadListener listener : event.standin$listeners()) listener.standin$reload(ResourceManager.Empty.INSTANCE);
        return CompletableFuture.completedFuture(null);
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) { return f_129744_.m_78283_(resource); }

    /** getWorldData */
    public WorldData m_129910_() { return worldData; }

    /** registryAccess */
    public RegistryAccess m_206579_() { return RegistryAccess.f_243945_; }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return List.copyOf(levels.values()); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** getCommands */
    public Commands m_129892_() { return commands; }

    /** createCommandSourceStack: the console, permission 4. */
    public CommandSourceStack m_129893_() { return CommandSourceStack.standin$console(this); }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() { return advancements; }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    /** isSingleplayerOwner */
    public boolean m_7779_(GameProfile profile) {
        return singleplayerProfile != null && profile.getName().equalsIgnoreCase(singleplayerProfile.getName());
    }

    /** Host: the local client's profile, the singleplayer owner. */
    public void standin$setOwner(GameProfile profile) { singleplayerProfile = profile; }

    /** halt: the host stops the server after the current tick. */
    public void m_7570_(boolean waitForShutdown) { running = false; }

    /** isRunning */
    public boolean m_130010_() { return running; }

    /** tickServer: ServerTickEvent START, queued tasks, tick count, levels, players, ServerTickEvent END. */
    public void m_5705_(BooleanSupplier hasTime) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, hasTime, this));
        // Queued tasks run inside the tick here and no autosave ever happens, whereas Minecraft
        // runs tasks between ticks and autosaves periodically.
        m_18699_();
        tickCount++;
        for (ServerLevel level : m_129785_()) level.m_8793_(hasTime);
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) if (!player.m_213877_()) player.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, hasTime, this));
    }

    /** saveEverything: players, level entities and saved data, level.dat. */
    public boolean m_195514_(boolean suppressLog, boolean flush, boolean force) {
        // The three flags are ignored and true is always returned, unlike Minecraft, which passes
        // them on to its chunk saving and returns whether that succeeded.
        playerList.m_11302_();
        for (ServerLevel level : m_129785_()) level.standin$save();
        f_129744_.m_78290_(m_206579_(), worldData, playerList.m_6960_());
        return true;
    }
}
