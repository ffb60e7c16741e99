// Stand-in for Forge's ModFileInfo (IModFileInfo): one mod file and the mods it declares.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;

public final class ModFileInfo {
    private final ModFile file;
    private final List<ModInfo> mods;

    public ModFileInfo(ModFile file, List<ModInfo> mods) {
        this.file = file;
        this.mods = List.copyOf(mods);
        mods.forEach(m -> m.owner(this));
    }

    public List<ModInfo> getMods() {
        return mods;
    }

    public ModFile getFile() {
        return file;
    }

    @Override
    public String toString() {
        return mods + " in " + file.getFilePath();
    }
}
