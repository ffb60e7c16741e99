/*
 * Gives Noea's DeepSpaceSavedData a RespawnStore view by shadowing its Super Dragon Ball respawn
 * timestamp and its cooldown switch. When startSuperDragonBallRespawn runs, a HEAD hook first asks
 * NoeaCatalog for a recovered expiry. If one comes back, it is stored and the original method is
 * skipped. Otherwise the field write inside the method is intercepted so NoeaCatalog sees both the
 * old and the new expiry. Outside code can set the clock through betterballs$apply, which is
 * guarded by betterballs$matches.
 */
package de.sylaria.dmzbetterballs.compat.noea.mixin;

import com.butterjaffa.noeabosses.DeepSpaceSavedData;

import de.sylaria.dmzbetterballs.compat.noea.NoeaCatalog;
import de.sylaria.dmzbetterballs.compat.noea.RespawnStore;

import net.minecraft.world.level.saveddata.SavedData;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.butterjaffa.noeabosses.DeepSpaceSavedData", remap = false)
public abstract class NoeaRespawnPaymentMixin implements RespawnStore {
    @Shadow private boolean dragonBallCooldownsDisabled;
    @Shadow private long superDragonBallRespawnAt;

    /**
     * True only for a positive target while cooldowns are enabled, and only if the stored expiry
     * still equals either the expected old value or the target. Because of the second case,
     * repeating an apply with the same pair still matches.
     */
    @Override
    public boolean betterballs$matches(long before, long after) {
        return after > 0 && !dragonBallCooldownsDisabled && (superDragonBallRespawnAt == before || superDragonBallRespawnAt == after);
    }

    @Override
    public void betterballs$apply(long before, long after) {
        if (!betterballs$matches(before, after)) throw new IllegalStateException("Conflicting Noea clock");
        // Writes the field and calls m_77762_ on the SavedData only when the value actually
        // changes. If it already equals after, nothing is touched.
        if (superDragonBallRespawnAt != after) { superDragonBallRespawnAt = after; ((SavedData) (Object) this).m_77762_(); }
    }

    // Report the previous and the newly computed expiry before storing the new one.
    @Redirect(
        method = "startSuperDragonBallRespawn",
        at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, target = "Lcom/butterjaffa/noeabosses/DeepSpaceSavedData;superDragonBallRespawnAt:J"),
        require = 1,
        allow = 1
    )
    private void betterballs$record(DeepSpaceSavedData owner, long evaluated) {
        // Runs before the assignment, so superDragonBallRespawnAt still holds the previous expiry
        // here.
        NoeaCatalog.recordRespawn(superDragonBallRespawnAt, evaluated);
        superDragonBallRespawnAt = evaluated;
    }

    @Inject(method = "startSuperDragonBallRespawn", at = @At("HEAD"), cancellable = true, require = 1)
    private void betterballs$recover(long time, CallbackInfo callback) {
        // A null result lets the original method run. Any value replaces the expiry and cancels
        // the method, which skips its own computation and field write.
        Long evaluated = NoeaCatalog.recoveredRespawn(superDragonBallRespawnAt, dragonBallCooldownsDisabled);
        if (evaluated == null) return;
        superDragonBallRespawnAt = evaluated; ((SavedData) (Object) this).m_77762_(); callback.cancel();
    }
}
