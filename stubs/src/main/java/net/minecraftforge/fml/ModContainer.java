// Stand-in for Forge's ModContainer: one loaded mod, its info and (once constructed) its instance.
package net.minecraftforge.fml;

import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class ModContainer {
    private final ModInfo info;
    private Object mod;

    public ModContainer(ModInfo info) {
        this.info = info;
    }

    public String getModId() {
        return info.getModId();
    }

    public ModInfo getModInfo() {
        return info;
    }

    public Object getMod() {
        return mod;
    }

    /** Loader side: the constructed @Mod instance. */
    public void setMod(Object mod) {
        this.mod = mod;
    }
}
