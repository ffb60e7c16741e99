/*
 * Exposes the wish packet's synthetic handler lambda as a callable method, so other code can run
 * that handler directly for a given server player.
 */
package de.sylaria.dmzbetterballs.compat.noea.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "com.butterjaffa.noeabosses.SuperShenronWishPacket", remap = false)
public interface WishInvoker {
    @Invoker("lambda$handle$0")
    void better$handle(ServerPlayer player);
}
