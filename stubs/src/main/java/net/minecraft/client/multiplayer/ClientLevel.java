// Stand-in for Minecraft's ClientLevel (SRG names): the client's view of the integrated server's level; entities are client copies synced from their server entity on lookup.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel source;
    private final Map<Integer, Entity> copies = new HashMap<>();

    public ClientLevel(ServerLevel source) {
        super(source.m_46472_(), true);
        this.source = source;
    }

    @Override public long m_46467_() { return source.m_46467_(); }

    @Override public MinecraftServer m_7654_() { return null; }

    /** getEntity: the local player, or a client copy of the server entity with that id. */
    @Override
    public Entity m_6815_(int id) {
        Player local = Minecraft.m_91087_().f_91074_;
        if (local != null && local.m_19879_() == id) return local;
        Entity original = source.m_6815_(id);
        if (original == null || original.m_213877_() || original instanceof Player) {
            copies.remove(id);
            return null;
        }
        Entity copy = copies.get(id);
        if (copy == null || copy.m_6095_() != original.m_6095_()) {
            copy = original.m_6095_().m_20615_(this);
            if (copy == null) return null;
            copy.m_20234_(id);
            copies.put(id, copy);
        }
        copy.m_20258_(original.m_20240_(new CompoundTag()));
        return copy;
    }
}
