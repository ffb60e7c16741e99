// Stand-in for Forge's FMLLoader: gives the loading mod list (available before any game class loads).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLLoader {
    private FMLLoader() {}

    public static LoadingModList getLoadingModList() {
        return LoadingModList.get();
    }

    /** One JVM runs the client and the integrated server. */
    public static Dist getDist() {
        return Dist.CLIENT;
    }
}
