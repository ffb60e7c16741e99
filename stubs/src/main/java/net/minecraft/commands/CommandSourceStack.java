// Stand-in for Minecraft's CommandSourceStack (SRG names): command source that collects the messages it is sent.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/**
 * Host: standin$console(server) / standin$player(server, entity, level) build one; every message sent to it or to
 * stacks derived from it is kept in standin$messages(), and also goes to the entity's chat when there is one.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    /** One message sent to this source; failure = sent with sendFailure. */
    public record Sent(Component text, boolean failure) {
        @Override public String toString() { return (failure ? "[failure] " : "") + text.getString(); }
    }

    private final MinecraftServer server;
    private final Entity entity;
    private final String textName;
    private final int permission;
    private final boolean silent;
    private final List<Sent> log;

    public CommandSourceStack(MinecraftServer server, Entity entity, String textName, int permission) {
        this(server, entity, textName, permission, false, Collections.synchronizedList(new ArrayList<>()));
    }

    private CommandSourceStack(MinecraftServer server, Entity entity, String textName, int permission, boolean silent, List<Sent> log) {
        this.server = server;
        this.entity = entity;
        this.textName = textName;
        this.permission = permission;
        this.silent = silent;
        this.log = log;
    }

    /** Host: the server console (name "Server", permission 4). */
    public static CommandSourceStack standin$console(MinecraftServer server) { return new CommandSourceStack(server, null, "Server", 4); }

    /** Host: an entity (a player) with the given permission level; named after the entity. */
    public static CommandSourceStack standin$player(MinecraftServer server, Entity player, int permission) {
        return new CommandSourceStack(server, player, player.m_7755_().getString(), permission);
    }

    /** Host: everything sent to this source and the stacks derived from it, in order. */
    public List<Sent> standin$messages() { return log; }

    /** hasPermission */
    public boolean m_6761_(int level) { return permission >= level; }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        if (silent) return;
        Component text = message.get();
        log.add(new Sent(text, false));
        if (entity != null) entity.m_213846_(text);
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        if (silent) return;
        log.add(new Sent(message, true));
        if (entity != null) entity.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }
    /** getTextName */
    public String m_81368_() { return textName; }
    /** getEntity */
    public Entity m_81373_() { return entity; }

    /** withEntity: same source acting as that entity (named after it). */
    public CommandSourceStack m_81329_(Entity entity) {
        return new CommandSourceStack(server, entity, entity.m_7755_().getString(), permission, silent, log);
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int level) { return new CommandSourceStack(server, entity, textName, level, silent, log); }

    /** withSuppressedOutput */
    public CommandSourceStack m_81324_() { return new CommandSourceStack(server, entity, textName, permission, true, log); }
}
