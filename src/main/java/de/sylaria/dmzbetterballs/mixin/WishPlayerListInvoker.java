/*
 * Exposes PlayerList's save method through a generated invoker so the data of one chosen player
 * can be written on demand.
 */
package de.sylaria.dmzbetterballs.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface WishPlayerListInvoker {
	@Invoker("save")
	void betterballs$saveRecipient(ServerPlayer recipient);
}
