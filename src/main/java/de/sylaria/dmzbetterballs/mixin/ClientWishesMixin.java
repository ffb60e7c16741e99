/*
 * Rewrites the wish list that WishManager.getClientWishes returns for "super_shenron" whenever a
 * local player exists. The stage comes from Rewards.next applied to the player's potential. The
 * generic potential wish is swapped for a SkillWish of that stage, or removed when next is 0.
 */
package de.sylaria.dmzbetterballs.mixin;

import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import com.dragonminez.common.wish.wishes.SkillWish;

import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WishManager.class, remap = false)
public abstract class ClientWishesMixin {
    @Inject(method = "getClientWishes", at = @At("RETURN"), cancellable = true)
    private static void next(String id, CallbackInfoReturnable<List<Wish>> ci) {
        // Without a local player there is no stage to compute, so the original list is returned
        // untouched.
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null || !id.equals("super_shenron")) return;
        // Copying lets the loop edit entries without modifying the list the method returned.
        var wishes = new ArrayList<>(ci.getReturnValue());
        var next = Rewards.next(Rewards.potential(player));
        // Replace the generic potential wish with the next stage, or drop it when fully unlocked
        for (var i = wishes.size() - 1; i >= 0; i--) {
            if (!wishes.get(i).getName().equals("wish.dmzbetterdragonballs.potential.name")) continue;
            // The loop runs from the end, so removing index i leaves the indices still to visit
            // unchanged. A next of 60 gives skill level (60 - 50) / 5 = 2.
            if (next == 0) wishes.remove(i);
            else wishes.set(i, new SkillWish("wish.dmzbetterdragonballs.potential" + next + ".name", "wish.dmzbetterdragonballs.potential" + next + ".desc", "potentialunlock", (next - 50) / 5));
        }
        ci.setReturnValue(wishes);
    }
}
