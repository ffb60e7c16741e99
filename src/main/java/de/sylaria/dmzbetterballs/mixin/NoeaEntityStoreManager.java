/*
 * Accessor and invoker on PersistentEntitySectionManager. betterballs$storage reads
 * permanentStorage, and betterballs$saveChunk calls storeChunkSections with a packed chunk
 * position and a per-entity callback, returning that method's boolean.
 */
package de.sylaria.dmzbetterballs.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(PersistentEntitySectionManager.class)
public interface NoeaEntityStoreManager {
    @org.spongepowered.asm.mixin.gen.Accessor("permanentStorage")
    EntityPersistentStorage<Entity> betterballs$storage();

    @org.spongepowered.asm.mixin.gen.Invoker("storeChunkSections")
    boolean betterballs$saveChunk(long chunkPos, java.util.function.Consumer<Entity> callback);
}
