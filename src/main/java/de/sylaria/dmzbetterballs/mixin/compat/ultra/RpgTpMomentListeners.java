package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.engage.MomentBus;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads UltraTP's moment-listener registry without exposing it as API.
 */
@Mixin(value = MomentBus.class, remap = false)
public interface RpgTpMomentListeners {
    /**
     * Elements are left untyped; each one is read by casting it to RpgTpMomentListener.
     */
    @Accessor("LISTENERS")
    static List<?> bdb$listeners() {
        throw new AssertionError();
    }
}
