/*
 * Exposes SchoolService's static passed handler so that other code can call it with a player and a
 * finished run.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.r3.combat.school.SchoolRun;
import com.dmzultra.r3.combat.school.SchoolService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the service's {@code passed} handler for a finished run. */
@Mixin(value = SchoolService.class, remap = false)
public interface RpgTpSchoolPass {
    /**
     * Mixin replaces this body with a call to passed; the AssertionError is reached only if the
     * invoker was not applied.
     */
    @Invoker("passed") static void bdb$passed(ServerPlayer player, SchoolRun finishedRun) { throw new AssertionError(); }
}
