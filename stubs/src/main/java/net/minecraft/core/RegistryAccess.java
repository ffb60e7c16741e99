// Stand-in for Minecraft's RegistryAccess (SRG names): the set of registries; passed along only, holds nothing.
package net.minecraft.core;

public interface RegistryAccess {
    /** EMPTY */
    RegistryAccess f_243945_ = new RegistryAccess() {
        @Override public String toString() { return "RegistryAccess.EMPTY"; }
    };
}
