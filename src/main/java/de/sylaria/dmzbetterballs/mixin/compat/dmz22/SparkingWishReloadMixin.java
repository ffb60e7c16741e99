/*
 * After DragonWishRegistry finishes applying reloaded resources, reloads the world's wish files
 * through WishManager.loadWishes and logs that this was done. It only acts when a server is
 * running and both server checks pass.
 */
package de.sylaria.dmzbetterballs.mixin.compat.dmz22;

import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.WishManager;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DragonWishRegistry.class, remap = false, priority = 900)
public abstract class SparkingWishReloadMixin {
    @Inject(method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)V",
            at = @At("RETURN"), require = 1, allow = 1)
    private void betterballs$reloadWorldWishes(Map<?, ?> ignored, ResourceManager resources, ProfilerFiller profiler,
                                               CallbackInfo callback) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Skips the reload when no server exists, as on a client without an integrated server,
        // when m_129783_ returns null, or when m_18695_ is false.
        if (server == null || server.m_129783_() == null || !server.m_18695_()) {
            return;
        }
        // Runs at RETURN, so these world wishes are loaded after the registry's own apply has
        // completed.
        WishManager.loadWishes(server);
        LoggerFactory.getLogger("BetterDragonBalls")
                .info("Sparking compatibility: restored world wish files after DragonWishRegistry resource reload");
    }
}
