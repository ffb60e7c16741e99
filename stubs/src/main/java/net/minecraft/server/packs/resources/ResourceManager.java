// Stand-in for Minecraft's ResourceManager: the data-pack resources handed to reload listeners (none here).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
    enum Empty implements ResourceManager {
        INSTANCE
    }
}
