/*
 * Static accessors that return the LEDGERS and ORIGINS maps of Control, keyed by UUID.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes Control's private LEDGERS and ORIGINS tables. */
@Mixin(targets = "com.dmzultra.r3.combat.control.Control", remap = false)
public interface StunControlAccess {
    /**
     * The values are typed as wildcards, so callers can read entries but cannot put typed values.
     */
    @Accessor("LEDGERS") static Map<UUID, ?> betterballs$ledgers() { throw new AssertionError(); }
    @Accessor("ORIGINS") static Map<UUID, ?> betterballs$origins() { throw new AssertionError(); }
}
