package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import de.sylaria.dmzbetterballs.custom.UltraHealthCredit;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** setHealth is named by its SRG name, so remap is off. */
@Mixin(value = LivingEntity.class, remap = false)
public abstract class HealthCaptureMixin {

    /** A health write made during a quoted heal is captured instead of applied. */
    @Inject(method = "m_21153_(F)V", at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private void bdb$capture(float value, CallbackInfo callback) {
        if (UltraHealthCredit.capture((LivingEntity) (Object) this, value)) callback.cancel();
    }
}
