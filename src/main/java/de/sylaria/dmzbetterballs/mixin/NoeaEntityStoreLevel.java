/*
 * Accessor for ServerLevel's private entityManager field, read through betterballs$entityManager;
 * the mixin generates the body.
 */
package de.sylaria.dmzbetterballs.mixin;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerLevel.class)
public interface NoeaEntityStoreLevel {
    @org.spongepowered.asm.mixin.gen.Accessor("entityManager")
    net.minecraft.world.level.entity.PersistentEntitySectionManager<net.minecraft.world.entity.Entity> betterballs$entityManager();
}
