package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for two private RpgService operations.
 */
@Mixin(targets = "com.dmzultra.rpg.RpgService", remap = false)
public interface RpgLevelAccess {
	/** Rebuilds the speed contribution of the given record. */
	@Invoker("refreshSpeed")
    static void bdb$refreshSpeed(ServerPlayer player, CompoundTag record) {
		// The invoker replaces this body; the throw shows only that the mixin did not apply.
		throw new AssertionError();
	}

	/** Pushes the player's RPG state to DMZ. */
	@Invoker("syncDmz")
    static void bdb$syncDmz(ServerPlayer player) {
		throw new AssertionError();
	}
}
