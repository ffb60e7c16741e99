package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.progression.deeds.DeedHooks;

import de.sylaria.dmzbetterballs.custom.UltraEventTpCredit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The TP deed handler reads the player's persistent data once in {@code onTp}. */
@Mixin(value = DeedHooks.class, remap = false)
public abstract class RpgTpDeedMixin {

    /** Hands the deed handler the quote's copied data while a TP quote runs. */
    @Redirect(method = "onTp", require = 1, allow = 1,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;getPersistentData()Lnet/minecraft/nbt/CompoundTag;"))
    private static CompoundTag bdb$deeds(Player player) {
        return UltraEventTpCredit.deedData(player);
    }
}
