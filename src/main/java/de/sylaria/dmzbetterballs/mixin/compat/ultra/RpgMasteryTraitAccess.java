/*
 * Instance invoker for live on TraitPart, which takes a ServerPlayer and returns a RaceSkillPart;
 * callers cast a TraitPart to this interface.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.race.parts.RaceSkillPart;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "com.dmzultra.race.heritage.TraitPart", remap = false)
public interface RpgMasteryTraitAccess {

	@Invoker("live")
    RaceSkillPart bdb$live(ServerPlayer player);

}
