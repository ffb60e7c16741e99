/*
 * Lets an object carry a receipt tag, read and replaced through paired accessors.
 */
package de.sylaria.dmzbetterballs.custom;

import net.minecraft.nbt.CompoundTag;

public interface RpgApReceipt {
    CompoundTag bdb$rpgApReceipt();

    void bdb$rpgApReceipt(CompoundTag receipt);
}
