// Stand-in for Forge's ModList: the installed mods of this run (from the loading mod list).
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

/**
 * The list builds itself from the loading mod list on the first get(), unlike Forge, where get()
 * returns the instance the loader has already set up.
 */
public final class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
        for (ModInfo info : FMLLoader.getLoadingModList().getMods()) containers.put(info.getModId(), new ModContainer(info));
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** Null when the mod is not installed. */
    public ModFileInfo getModFileById(String modId) {
        return FMLLoader.getLoadingModList().getModFileById(modId);
    }

    public List<ModContainer> getMods() {
        return List.copyOf(containers.values());
    }
}
