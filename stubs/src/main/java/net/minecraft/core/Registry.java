// Stand-in for Minecraft's Registry: only a type token for ResourceKey here.
package net.minecraft.core;

public interface Registry<T> {
}
