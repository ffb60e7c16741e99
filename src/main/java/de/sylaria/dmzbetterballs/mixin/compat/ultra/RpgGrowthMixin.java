/*
 * Redirects the GrowthModifier.multiplier call in ApiGrowth.multiplier to UltraRpgCredit.growth,
 * which gets the modifier, player, event name and value. The double it returns is used in place of
 * the modifier's result.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.api.GrowthModifier;
import com.dmzultra.api.internal.ApiGrowth;

import de.sylaria.dmzbetterballs.custom.UltraRpgCredit;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ApiGrowth.class, remap = false)
public abstract class RpgGrowthMixin {

	@Redirect(method = "multiplier",
		at = @At(value = "INVOKE",
			target = "Lcom/dmzultra/api/GrowthModifier;multiplier(Lnet/minecraft/server/level/ServerPlayer;"
				+ "Ljava/lang/String;D)D"
		), require = 1, allow = 1)
    private static double bdb$growth(GrowthModifier modifier, ServerPlayer player, String event, double value) {
        // The modifier is not invoked here; its factor counts only if UltraRpgCredit.growth calls
        // it.
        return UltraRpgCredit.growth(
			modifier, player, event, value
		);
    }
}
