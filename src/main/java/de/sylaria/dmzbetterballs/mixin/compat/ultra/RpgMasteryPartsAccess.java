/*
 * Invokers for two private static methods of PartDispatch: raceOf, which takes a player and its
 * StatsData and returns a String, and formHooks, which returns a boolean.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.race.parts.PartDispatch;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = PartDispatch.class, remap = false)
public interface RpgMasteryPartsAccess {

	@Invoker("raceOf")
    static String bdb$race(Player p, StatsData sd) {
		throw new AssertionError();
	}

	@Invoker("formHooks")
    static boolean bdb$enabled() {
		throw new AssertionError();
	}

}
