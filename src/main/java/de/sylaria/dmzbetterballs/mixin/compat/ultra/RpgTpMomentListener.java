/*
 * Accessors on MomentBus$Listener for its sources set and its call consumer. They let a listener
 * taken from the LISTENERS list of MomentBus be inspected and its callback invoked.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.engage.MomentBus;

import java.util.Set;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads one private listener record of the moment bus.
 */
@Mixin(targets = "com.dmzultra.engage.MomentBus$Listener", remap = false)
public interface RpgTpMomentListener {
    @Accessor("sources")
    Set<MomentBus.Source> bdb$sources();

    @Accessor("call")
    Consumer<MomentBus.Moment> bdb$callback();
}
