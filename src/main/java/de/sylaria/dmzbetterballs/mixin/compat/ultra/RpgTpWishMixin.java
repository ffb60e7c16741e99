/*
 * Inside the lambda in TPSWish.grant, replaces the StatsData.getResources lookup with
 * ExactTrainingPoints.wishResources, so the wish's points go to whatever Resources that method
 * returns.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.wish.wishes.TPSWish;

import de.sylaria.dmzbetterballs.compat.dmz22.ExactTrainingPoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = TPSWish.class, remap = false)
public abstract class RpgTpWishMixin {
    /** Lets {@link ExactTrainingPoints} pick the resources the wish's points are credited to. */
    @Redirect(method = "lambda$grant$0",
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/stats/StatsData;getResources()Lcom/dragonminez/common/stats/character/Resources;"),
            require = 1, allow = 1)
    private Resources bdb$wishRecipient(StatsData stats) {
        // The stats argument is the receiver of the redirected call; require and allow of 1 demand
        // exactly one getResources call in that lambda.
        return ExactTrainingPoints.wishResources(stats);
    }
}
