package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.tpscale.GrowthScale;

import de.sylaria.dmzbetterballs.custom.UltraEventTpCredit;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes both reads of {@code CARRY} in {@code tp} through the credit bridge,
 * which decides which carry map is used.
 */
@Mixin(value = GrowthScale.class, remap = false)
public abstract class RpgTpGrowthMixin {
	/**
	 * Shadowed so the original map can be handed to the bridge as the default.
	 */
	@Shadow
	@Final
	private static Map<UUID, Double> CARRY;

	/**
	 * Exactly two reads of CARRY in tp must match; a changed count fails at mixin apply.
	 */
	@Redirect(method = "tp",
		at = @At(value = "FIELD",
			target = "Lcom/dmzultra/tpscale/GrowthScale;CARRY:Ljava/util/Map;"),
		require = 2, allow = 2)
    private static Map<UUID, Double> bdb$carry() {
        return UltraEventTpCredit.carry(
			CARRY
		);
    }
}
