// Host: the stand-in game on one thread: an integrated server on a world folder, one local client player, ticks, commands.
package standin.host;

import com.dmzultra.nballs.NballsData;
import com.dmzultra.nballs.NballsSet;
import com.dmzultra.nballs.wish.NballsWishNet;
import com.dmzultra.nballs.wish.NballsWishService;
import com.dmzultra.space.balls.BallNet;
import com.dmzultra.space.balls.SuperBalls;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Game {
    private static final List<String> CHAT = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean echo;
    private static Path worldRoot;
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static final List<String> HALT = new ArrayList<>();

    private Game() {}

    /** Starts the server on the world folder: mods constructed once, AboutToStart, levels, RegisterCommands, Started. */
    public static synchronized MinecraftServer start(Path world) {
        if (server != null) throw new IllegalStateException("A server is already running");
        Loader.start();
        Minecraft.m_91087_().standin$setThread(Thread.currentThread());
        worldRoot = world.toAbsolutePath().normalize();
        MinecraftServer started = new MinecraftServer(worldRoot);
        server = started;
        ServerLifecycleHooks.setCurrentServer(started);
        Side.run(LogicalSide.SERVER, () -> {
            MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(started));
            started.m_130006_();
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(started.m_129892_().m_82094_()));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(started));
        });
        return started;
    }

    /** One game tick: the server's tick, then the client's (queued work, ClientTickEvent, screen). */
    public static synchronized void tick() {
        MinecraftServer running = requireServer();
        Side.run(LogicalSide.SERVER, () -> running.m_5705_(() -> true));
        Side.run(LogicalSide.CLIENT, () -> {
            Minecraft client = Minecraft.m_91087_();
            client.m_18699_();
            client.m_91398_();
        });
        if (!running.m_130010_()) stop();
    }

    public static synchronized void tick(int ticks) {
        for (int i = 0; i < ticks && server != null; i++) tick();
    }

    /** The local player joins: a stable offline UUID from the name, loaded from its saved data. */
    public static synchronized ServerPlayer join(String name) {
        MinecraftServer running = requireServer();
        if (player != null) throw new IllegalStateException(player.m_36316_().getName() + " is already online");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        running.standin$setOwner(profile);
        ServerLevel level = running.m_129783_();
        ServerPlayer joining = new ServerPlayer(running, level, profile);
        joining.m_6034_(0.5D, 64.0D, 0.5D);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        Side.run(LogicalSide.CLIENT, () -> {
            Minecraft client = Minecraft.m_91087_();
            client.f_91073_ = new ClientLevel(level);
            client.f_91074_ = new LocalPlayer(client.f_91073_, profile);
            client.f_91074_.m_20234_(joining.m_19879_());
        });
        Side.setClientConnection(connection);
        player = joining;
        Side.run(LogicalSide.SERVER, () -> running.m_6846_().m_11261_(connection, joining));
        Side.run(LogicalSide.CLIENT, () -> {
            LocalPlayer local = Minecraft.m_91087_().f_91074_;
            local.m_6034_(joining.m_20185_(), joining.m_20186_(), joining.m_20189_());
            MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(local, local.m_9236_()));
        });
        return joining;
    }

    /** The local player leaves: PlayerLoggedOutEvent, saved, removed; the client drops its player, level and screen. */
    public static synchronized void logout() {
        MinecraftServer running = requireServer();
        ServerPlayer leaving = player;
        if (leaving == null) throw new IllegalStateException("Nobody is online");
        Side.run(LogicalSide.SERVER, () -> running.m_6846_().m_11286_(leaving));
        dropClient();
    }

    private static void dropClient() {
        Side.run(LogicalSide.CLIENT, () -> {
            Minecraft client = Minecraft.m_91087_();
            client.m_91152_(null);
            client.f_91077_ = null;
            client.f_91074_ = null;
            client.f_91073_ = null;
            BallNet.clientMenu = null;
            NballsWishNet.clientBoard = null;
        });
        Side.setClientConnection(null);
        player = null;
    }

    /**
     * Arms a hard halt at a point of the next grant, as a killed server: once stand-in code has
     * {@link #reached reached} the points in this order, the server is dropped at the last one without stopping events and
     * without saving anything (players, level.dat, saved data); the local player is gone, files
     * already written stay, and {@link Halted} unwinds to the caller of tick/command/press.
     * {@link #start} on the same world then works again. Points: {@code item <id>}, once that item
     * has entered a player's inventory; {@code playerdata <name>}, once that player's file is written;
     * {@code cooldown <set>}, as dmzrealtime starts that ball set's cooldown; {@code booked <set>},
     * once it has booked it; {@code file <name>}, once a gzip NBT file of that name is written;
     * {@code ledger <detail>}, when the dmzultra ledger starts to pay that reward;
     * {@code chat <text>}, once a player is told that text; {@code data <name>}, as that saved data
     * is about to be written.
     */
    public static synchronized void haltAt(String... points) {
        HALT.clear();
        HALT.addAll(List.of(points));
    }

    /** Stand-in code names a point it has reached; halts the server hard if that was the last armed point. */
    public static synchronized void reached(String point) {
        MinecraftServer running = server;
        if (running == null || HALT.isEmpty() || !point.equals(HALT.get(0))) return;
        HALT.remove(0);
        if (!HALT.isEmpty()) return;
        dropClient();
        for (ServerLevel level : running.m_129785_()) FakePlayerFactory.unloadLevel(level);
        ServerLifecycleHooks.setCurrentServer(null);
        server = null;
        throw new Halted(point);
    }

    /** A hard halt; an Error, so that no handler of the mod's takes it for a failed grant. */
    public static final class Halted extends Error {
        Halted(String point) { super("Server halted at " + point + ", nothing saved; type start"); }
    }

    /** Stops the server: ServerStoppingEvent, the player logs out, everything saved, ServerStoppedEvent. */
    public static synchronized void stop() {
        MinecraftServer running = server;
        if (running == null) return;
        Side.run(LogicalSide.SERVER, () -> MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(running)));
        if (player != null) logout();
        Side.run(LogicalSide.SERVER, () -> {
            running.m_195514_(false, true, true);
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(running));
        });
        for (ServerLevel level : running.m_129785_()) FakePlayerFactory.unloadLevel(level);
        ServerLifecycleHooks.setCurrentServer(null);
        server = null;
    }

    /** The local player right-clicks an entity with the main hand: EntityInteract on the client (its copy), then on the server. */
    public static synchronized void interact(Entity target) {
        MinecraftServer running = requireServer();
        ServerPlayer actor = player;
        if (actor == null) throw new IllegalStateException("Nobody is online");
        Side.run(LogicalSide.CLIENT, () -> {
            Minecraft client = Minecraft.m_91087_();
            Entity copy = client.f_91073_.m_6815_(target.m_19879_());
            if (copy == null) return;
            client.f_91077_ = new EntityHitResult(copy);
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(client.f_91074_, InteractionHand.MAIN_HAND, copy));
        });
        Side.run(LogicalSide.SERVER, () -> {
            if (running.m_129783_().m_6815_(target.m_19879_()) == target)
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(actor, InteractionHand.MAIN_HAND, target));
        });
    }

    /** The buttons of the client's open screen, in order (empty without a screen). */
    public static List<Button> buttons() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) return List.of();
        List<Button> out = new ArrayList<>();
        for (Object child : screen.m_6702_()) if (child instanceof Button b && b.f_93624_) out.add(b);
        return out;
    }

    /** Presses the open screen's first active button whose label is the given text; false if there is none. */
    public static synchronized boolean press(String label) {
        for (Button b : buttons()) {
            if (b.f_93623_ && b.m_6035_().getString().equals(label)) {
                Side.run(LogicalSide.CLIENT, b::m_5691_);
                return true;
            }
        }
        return false;
    }

    /** dmzultra: the player gathers the scattered Super Dragon Balls and summons the Space Super Shenron; false if it cannot. */
    public static synchronized boolean summonSpace() {
        requireServer();
        ServerPlayer actor = player;
        if (actor == null) throw new IllegalStateException("Nobody is online");
        if (!ModList.get().isLoaded("dmzultra")) return false;
        return Side.call(LogicalSide.SERVER, () -> {
            SuperBalls.gather(actor);
            return SuperBalls.summon(actor);
        });
    }

    /** The Space Super Shenron's wish menu the client received last (empty without one). */
    public static List<BallNet.MenuS2C.Row> spaceMenu() {
        BallNet.MenuS2C menu = BallNet.clientMenu;
        return menu == null ? List.of() : menu.rows();
    }

    /** The client picks the first open row of that menu with this name, for the target (player index); false if there is none. */
    public static synchronized boolean choose(String name, int target) {
        BallNet.MenuS2C menu = BallNet.clientMenu;
        for (BallNet.MenuS2C.Row row : spaceMenu()) {
            if (row.open() && row.name().equals(name)) {
                Side.run(LogicalSide.CLIENT, () -> BallNet.NET.sendToServer(new BallNet.ChooseC2S(menu.entity(), row.id(), target)));
                return true;
            }
        }
        return false;
    }

    /** The local player crafts a Namekian ball set of the given tier and summons its dragon; returns the set's id. */
    public static synchronized UUID summonNamekian(int tier) {
        MinecraftServer running = requireServer();
        if (player == null) throw new IllegalStateException("Nobody is online");
        NballsSet set = Side.call(LogicalSide.SERVER, () -> NballsData.get(running).create(player, tier));
        if (!Side.call(LogicalSide.SERVER, () -> NballsWishService.summon(player, set.setId)))
            throw new IllegalStateException("The set cannot be summoned");
        return set.setId;
    }

    /** The client sends its picks on the crafted wish board. */
    public static synchronized void pickCrafted(NballsWishNet.ChooseC2S picks) {
        Side.run(LogicalSide.CLIENT, () -> NballsWishNet.NET.sendToServer(picks));
    }

    /** Runs a command line as an operator (permission 4): the online player, else the console. Returns what it was told. */
    public static synchronized List<String> command(String line) {
        MinecraftServer running = requireServer();
        CommandSourceStack source = player != null
                ? CommandSourceStack.standin$player(running, player, 4) : running.m_129893_();
        Side.run(LogicalSide.SERVER, () -> running.m_129892_().standin$run(source, line));
        return source.standin$messages().stream().map(Object::toString).toList();
    }

    /** Where players' chat arrives (ServerPlayer and LocalPlayer messages). */
    public static void chat(Player to, Component message) {
        String text = message.getString();
        CHAT.add(text);
        if (echo) System.out.println("[chat] " + text);
        reached("chat " + text);
    }

    /** Every chat line received so far, in order. */
    public static List<String> chat() {
        synchronized (CHAT) {
            return List.copyOf(CHAT);
        }
    }

    /** Print chat lines as they arrive ("[chat] text"). */
    public static void setEcho(boolean on) { echo = on; }

    public static synchronized MinecraftServer server() { return server; }
    public static synchronized ServerPlayer player() { return player; }
    public static Minecraft client() { return Minecraft.m_91087_(); }
    public static synchronized Path worldRoot() { return worldRoot; }

    private static MinecraftServer requireServer() {
        if (server == null) throw new IllegalStateException("No server running");
        return server;
    }
}
