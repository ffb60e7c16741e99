/*
 * Calls NoeaCatalog.open with the player and entity id at the head of Noea's
 * openSuperShenronWishes, before that method's own body runs.
 */
package de.sylaria.dmzbetterballs.compat.noea.mixin;

import de.sylaria.dmzbetterballs.compat.noea.NoeaCatalog;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.butterjaffa.noeabosses.DeepSpaceNetwork", remap = false)
public abstract class OpenMenuMixin {
    /**
     * The explicit descriptor selects the (ServerPlayer, int) overload, and require and allow of 1
     * demand exactly one match.
     */
    @Inject(
        method = "openSuperShenronWishes(Lnet/minecraft/server/level/ServerPlayer;I)V",
        at = @At("HEAD"),
        require = 1,
        allow = 1
    )
    private static void bdb$bindMenu(ServerPlayer player, int entity, CallbackInfo callback) { NoeaCatalog.open(player, entity); }
}
