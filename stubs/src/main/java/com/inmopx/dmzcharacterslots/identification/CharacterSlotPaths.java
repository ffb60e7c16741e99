// Stand-in for DMZCharacterSlots' CharacterSlotPaths: where a character's saved state lives in the world folder.
package com.inmopx.dmzcharacterslots.identification;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class CharacterSlotPaths {
    private CharacterSlotPaths() {}

    public static Path root(MinecraftServer server, UUID player) {
        return server.m_129843_(LevelResource.f_78182_).resolve("dmzcharacterslots").resolve(player.toString());
    }

    /** <world>/dmzcharacterslots/<player>/<character>.dat: the character's snapshot (gzip NBT player tag). */
    public static Path characterState(MinecraftServer server, UUID player, UUID character) {
        return root(server, player).resolve(character + ".dat");
    }

    public static Path active(MinecraftServer server, UUID player) {
        return root(server, player).resolve("active.dat");
    }
}
