// Stand-in for Forge's FMLJavaModLoadingContext: gives the mod being constructed its mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

import standin.host.Loader;

public final class FMLJavaModLoadingContext {
    private final String modId;

    private FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
    }

    /** Only valid inside a @Mod constructor. */
    public static FMLJavaModLoadingContext get() {
        String id = Loader.constructing();
        if (id == null) throw new IllegalStateException("No mod is being constructed");
        return new FMLJavaModLoadingContext(id);
    }

    public IEventBus getModEventBus() {
        return Loader.modBus(modId);
    }
}
