// Stand-in for the Maven ArtifactVersion that Forge's IModInfo.getVersion() returns: its toString is the version text.
package net.minecraftforge.fml.loading.moddiscovery;

public final class ModVersion {
    private final String version;

    public ModVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModVersion v && v.version.equals(version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
