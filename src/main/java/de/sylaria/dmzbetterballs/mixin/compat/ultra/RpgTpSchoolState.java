/*
 * Generated setters that write SchoolRun's next, lastAt and touchedAt fields directly.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.r3.combat.school.SchoolRun;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets a run's cursor and timestamps. */
@Mixin(value = SchoolRun.class, remap = false)
public interface RpgTpSchoolState {
    /**
     * Each method takes one argument and returns void, which Mixin treats as a setter.
     */
    @Accessor("next")    void bdb$next(int next);
    @Accessor("lastAt")  void bdb$lastAt(long at);
    @Accessor("touchedAt") void bdb$touchedAt(long at);
}
