// Stand-in for Forge's ModInfo (IModInfo): a mod's id and version.
package net.minecraftforge.fml.loading.moddiscovery;

public final class ModInfo {
    private final String modId;
    private final ModVersion version;
    private ModFileInfo owner;

    public ModInfo(String modId, String version) {
        this.modId = modId;
        this.version = new ModVersion(version);
    }

    public String getModId() {
        return modId;
    }

    public ModVersion getVersion() {
        return version;
    }

    /**
     * This is null until a ModFileInfo lists the mod, whereas Forge's ModInfo receives its owning
     * file when it is built.
     */
    public ModFileInfo getOwningFile() {
        return owner;
    }

    void owner(ModFileInfo file) {
        owner = file;
    }

    @Override
    public String toString() {
        return modId + "@" + version;
    }
}
