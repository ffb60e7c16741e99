// Stand-in for Minecraft's WorldData (SRG names): the level.dat "Data" compound (name, time, host player).
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

public class WorldData {
    private final String levelName;
    private long gameTime;
    private final CompoundTag loadedPlayerTag;

    public WorldData(String levelName, CompoundTag data) {
        this.levelName = levelName;
        this.gameTime = data == null ? 0L : data.m_128454_("Time");
        this.loadedPlayerTag = data == null || !data.m_128425_("Player", 10) ? null : data.m_128469_("Player");
    }

    /** getLoadedPlayerTag: the host player saved in level.dat when the world was opened. */
    public CompoundTag m_6614_() { return loadedPlayerTag; }

    /** getGameTime */
    public long m_6793_() { return gameTime; }

    /** setGameTime */
    public void m_6253_(long time) { gameTime = time; }

    /** createTag */
    public CompoundTag m_6626_(RegistryAccess registries, CompoundTag player) {
        CompoundTag data = new CompoundTag();
        data.m_128359_("LevelName", levelName);
        data.m_128356_("Time", gameTime);
        data.m_128405_("version", 19133);
        if (player != null) data.m_128365_("Player", player);
        NbtUtils.m_264171_(data);
        return data;
    }
}
