// Stand-in for Minecraft's PreparableReloadListener: one step of a data-pack reload; here a single call with the resources.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Host: runs this listener's reload. */
    void standin$reload(ResourceManager resources);
}
