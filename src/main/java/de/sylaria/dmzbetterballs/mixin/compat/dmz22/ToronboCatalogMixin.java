/*
 * Changes the wish screen id returned for one dragon definition from shenron to toronbo. This
 * happens only when the definition id is toronbo, its ball set is cereal, and the wish catalog on
 * the current side has a toronbo entry; any other result passes through untouched.
 */
package de.sylaria.dmzbetterballs.mixin.compat.dmz22;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;

import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DragonDefinition.class, remap = false)
public abstract class ToronboCatalogMixin {
    @Shadow
    public abstract String getId();

    @Shadow
    public abstract String getBallSetId();

    @Inject(method = "getWishScreenId", at = @At("RETURN"), cancellable = true, require = 1)
    private void useCerealWishes(CallbackInfoReturnable<String> result) {
        // All three values must match. For example, a shenron definition with ball set cereal
        // keeps the shenron screen.
        if (!"shenron".equals(result.getReturnValue())
                || !"toronbo".equals(this.getId())
                || !"cereal".equals(this.getBallSetId())) {
            return;
        }

        // EffectiveSide picks the server or client registry map, so the same check works on both
        // sides.
        Map<String, List<Wish>> catalog = EffectiveSide.get().isServer()
                ? DragonWishRegistry.getServerWishes()
                : DragonWishRegistry.getClientWishes();
        // Without a toronbo entry the return value is left as shenron.
        if (catalog.containsKey("toronbo")) {
            result.setReturnValue("toronbo");
        }
    }
}
