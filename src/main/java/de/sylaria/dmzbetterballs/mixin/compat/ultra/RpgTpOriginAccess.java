/*
 * Generated accessor that reads the school field of OriginRun.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.r3.combat.school.SchoolRun;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads an origin run's {@link SchoolRun}. */
@Mixin(targets = "com.dmzultra.origins.OriginRun", remap = false)
public interface RpgTpOriginAccess {
    /**
     * The field name is used exactly as written because remap is off.
     */
    @Accessor("school") SchoolRun bdb$school();
}
