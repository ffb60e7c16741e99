/*
 * Static invoker for RpgRecord.live; RpgClaimMixin uses it as its fallback, because its redirect
 * of live removes the original call.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reaches Ultra's live record lookup.
 */
@Mixin(targets = "com.dmzultra.rpg.RpgRecord", remap = false)
public interface RpgRecordAccess {
    @Invoker("live")
    static CompoundTag bdb$live(Player player) {
		throw new AssertionError();
	}
}
