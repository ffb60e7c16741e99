/*
 * Accessor for the IOWorker held in EntityStorage's worker field, read through
 * betterballs$entityWorker.
 */
package de.sylaria.dmzbetterballs.mixin;

import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EntityStorage.class)
public interface NoeaEntityStoreWorker {
    @org.spongepowered.asm.mixin.gen.Accessor("worker")
    IOWorker betterballs$entityWorker();
}
