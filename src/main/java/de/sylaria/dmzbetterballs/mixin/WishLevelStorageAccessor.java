/*
 * Exposes the server's private storageSource field, its level storage access, through a generated
 * getter so other mod code can reach it.
 */
package de.sylaria.dmzbetterballs.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface WishLevelStorageAccessor {
	@Accessor("storageSource")
	LevelStorageSource.LevelStorageAccess betterballs$levelStorage();
}
