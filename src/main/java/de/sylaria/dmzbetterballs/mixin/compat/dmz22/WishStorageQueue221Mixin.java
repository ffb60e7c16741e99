/*
 * Hooks the dragonminez StorageManager at three points. After loaded data is applied to a player,
 * it passes that data to WishSettlement.nativeLoaded. When a save is queued, it reports the player
 * id and data to WishStorageWrite221.enqueued. The backend saveData call is replaced by
 * WishStorageWrite221.write. @Pseudo allows the target class to be absent at build time.
 */
package de.sylaria.dmzbetterballs.mixin.compat.dmz22;

import de.sylaria.dmzbetterballs.compat.dmz22.WishStorageWrite221;
import de.sylaria.dmzbetterballs.custom.WishSettlement;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.dragonminez.server.storage.StorageManager", remap = false)
public class WishStorageQueue221Mixin {
    /**
     * Runs at RETURN, after the native code has applied the loaded tag to the player.
     */
    @Inject(method = "applyLoadedData", at = @At("RETURN"), require = 1)
    private static void betterballs$loaded(ServerPlayer player, CompoundTag data, CallbackInfo ci) {
        WishSettlement.nativeLoaded(player, data);
    }

    /**
     * Runs at the head of the queued save step, before that step's own work, with the player id
     * and data that will be written.
     */
    @Inject(method = "lambda$savePlayer$11", at = @At("HEAD"), require = 1, allow = 1)
    private static void betterballs$queue(UUID playerId, String backendName, CompoundTag data, UUID requestId,
                                          CompletableFuture<?> previous,
                                          CallbackInfoReturnable<CompletableFuture<?>> callback) {
        WishStorageWrite221.enqueued(playerId, data);
    }

    @Redirect(method = "lambda$savePlayer$9", require = 1, allow = 1,
              at = @At(value = "INVOKE",
                       target = "Lcom/dragonminez/server/storage/IDataStorage;saveData(Ljava/util/UUID;Ljava/lang/String;Lnet/minecraft/nbt/CompoundTag;)Z"))
    private static boolean betterballs$observe(@Coerce Object backend, UUID playerId, String backendName, CompoundTag data) {
        // The native saveData call itself is not made by this redirect. Whatever write returns is
        // used as the save result.
        return WishStorageWrite221.write(backend, playerId, backendName, data);
    }
}
