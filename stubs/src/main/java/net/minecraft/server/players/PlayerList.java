// Stand-in for Minecraft's PlayerList (SRG names): online players; playerdata/<uuid>.dat and the host's level.dat copy.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.host.Game;

public class PlayerList {
    private static final Logger LOG = LoggerFactory.getLogger("PlayerList");
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private CompoundTag singleplayerData;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    private File playerFile(UUID uuid) {
        return server.m_129843_(LevelResource.f_78176_).resolve(uuid + ".dat").toFile();
    }

    /** load: the host reads its level.dat copy, everyone else playerdata/<uuid>.dat; null for a new player. */
    public CompoundTag m_11224_(ServerPlayer player) {
        CompoundTag tag = null;
        if (server.m_7779_(player.m_36316_())) {
            tag = singleplayerData != null ? singleplayerData : server.m_129910_().m_6614_();
        }
        if (tag == null) {
            File file = playerFile(player.m_20148_());
            try {
                if (file.isFile()) tag = NbtIo.m_128937_(file);
            } catch (IOException e) {
                LOG.warn("Failed to load player data for {}", player.m_36316_().getName(), e);
            }
        }
        if (tag != null) player.m_20258_(tag);
        return tag;
    }

    /** placeNewPlayer: loads the player, binds its connection, adds it to its level, posts PlayerLoggedInEvent. */
    public void m_11261_(Connection connection, ServerPlayer player) {
        m_11224_(player);
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        player.m_284548_().m_8834_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** save: writes playerdata/<uuid>.dat; the host's tag is also kept for level.dat. */
    protected void m_6765_(ServerPlayer player) {
        CompoundTag tag = player.m_20240_(new CompoundTag());
        if (server.m_7779_(player.m_36316_())) singleplayerData = tag.m_6426_();
        try {
            Path dir = server.m_129843_(LevelResource.f_78176_);
            Files.createDirectories(dir);
            Path temp = Files.createTempFile(dir, player.m_20148_() + "-", ".dat");
            NbtIo.m_128944_(tag, temp.toFile());
            Files.move(temp, playerFile(player.m_20148_()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Game.reached("playerdata " + player.m_36316_().getName());
        } catch (IOException e) {
            LOG.warn("Failed to save player data for {}", player.m_36316_().getName(), e);
        }
    }

    /** remove: posts PlayerLoggedOutEvent, saves the player, takes it out of its level and the list. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        m_6765_(player);
        player.m_284548_().standin$removed(player);
        players.remove(player);
    }

    /** saveAll */
    public void m_11302_() {
        for (ServerPlayer p : List.copyOf(players)) m_6765_(p);
    }

    /** getSingleplayerData: the host player's tag of the last save, for level.dat. */
    public CompoundTag m_6960_() { return singleplayerData; }
}
