/*
 * Builds the mod on load. It always sets up the wish network. It registers a listener that drops a
 * player's wish menu binding when a character profile activates, but only when the dmzultra mod is
 * loaded with the exact version string checked here.
 */
package de.sylaria.dmzbetterballs;

import com.dmzultra.slots.api.CharacterEvent;

import de.sylaria.dmzbetterballs.compat.noea.WishNetwork;
import de.sylaria.dmzbetterballs.custom.WishMenuBinding;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod("dmzbetterdragonballs")
public final class BetterBalls {
    public BetterBalls() {
        WishNetwork.init();
        if (ModList.get().getModContainerById("dmzultra").filter(mod -> mod.getModInfo().getVersion().toString().equals("0.7.0")).isPresent()) {
            UltraProfileChanges.register();
        }
    }

    /**
     * Kept in a nested class so the CharacterEvent listener type is touched only after the version
     * check has passed.
     */
    private static final class UltraProfileChanges {
        static void register() {
            MinecraftForge.EVENT_BUS.addListener((final CharacterEvent.ProfileActivating event) -> WishMenuBinding.invalidate(event.player()));
        }
    }
}
