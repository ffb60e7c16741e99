// Stand-in for Minecraft's DimensionDataStorage (SRG names): named SavedData, loaded from and saved to data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import standin.host.Game;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    /** computeIfAbsent */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data == null) {
            data = create.get();
            m_164855_(name, data);
        }
        return data;
    }

    /** get: the cached data, else the file's, else null. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            File file = file(name);
            if (file.isFile()) {
                try {
                    data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
                    cache.put(name, data);
                } catch (Exception e) {
                    org.slf4j.LoggerFactory.getLogger("DimensionDataStorage").error("Error loading saved data: {}", name, e);
                }
            }
        }
        return (T) data;
    }

    /** set */
    public void m_164855_(String name, SavedData data) { cache.put(name, data); }

    /** save: writes every dirty entry (a halt point of the stand-in game: "data <name>", before it is written). */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data != null && data.m_77764_()) Game.reached("data " + name);
            if (data != null) data.m_77757_(file(name));
        });
    }
}
