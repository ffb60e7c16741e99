/*
 * Runs a one-time client check when the system property dmz.master.verify is true. It steps the
 * potentialunlock skill through levels 10, 20, 25 and 30. At each level it compares the expected
 * next stage with the DMZPlus wish list and, if noeabosses is loaded, with the buttons on the
 * replaced Noea wish screen. Level, max level and open screen are restored afterwards. Each level
 * and the overall result are logged.
 */
package de.sylaria.dmzbetterballs.verification;

import com.dragonminez.common.wish.WishManager;

import de.sylaria.dmzbetterballs.client.NoeaWishScreen;
import de.sylaria.dmzbetterballs.core.Rewards;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dmzbetterdragonballs", value = Dist.CLIENT)
public final class MenuVerification {
    /**
     * Once true, later ticks return at once, so the check runs at most once per session.
     */
    private static boolean done;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (done || e.phase != TickEvent.Phase.END || !Boolean.getBoolean("dmz.master.verify")) return;
        var mc = Minecraft.m_91087_();
        // Waits until both the local player and the world exist.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        var dmzPlus = ModList.get().isLoaded("dmzplus");
        var noea = ModList.get().isLoaded("noeabosses");
        // With DMZPlus loaded, it keeps waiting while the client wish list is still empty.
        if (dmzPlus && WishManager.getClientWishes("super_shenron").isEmpty()) return;
        // Set before the checks so a failure is logged once rather than retried every tick.
        done = true;
        try {
            var skills = Rewards.stats(mc.f_91074_).getSkills();
            var skill = skills.getSkill("potentialunlock");
            if (skill == null) {
                // A missing skill is registered with 30 so the loop has one to move.
                skills.registerDefaultSkill("potentialunlock", 30);
                skill = skills.getSkill("potentialunlock");
            }
            // The original values are saved so the finally block can put them back.
            var originalLevel = skill.getLevel();
            var originalMax = skill.getMaxLevel();
            var originalScreen = mc.f_91080_;
            // Raises the max so it covers the highest test level of 30.
            skill.setMaxLevel(Math.max(originalMax, 30));
            try {
                for (var level : new int[]{10, 20, 25, 30}) {
                    skill.setLevel(level);
                    // Uses the same Rewards calls as ClientWishesMixin, so the expected stage
                    // matches what the mixin produces.
                    var next = Rewards.next(Rewards.potential(mc.f_91074_));
                    if (dmzPlus) {
                        var wishes = WishManager.getClientWishes("super_shenron");
                        // The prefix also matches the generic potential key, so an unreplaced
                        // generic wish makes this count wrong.
                        var potential = wishes.stream().filter(w -> w.getName().startsWith("wish.dmzbetterdragonballs.potential")).count();
                        if (potential != (next == 0 ? 0 : 1) || (next != 0 && wishes.stream().noneMatch(w -> w.getName().equals("wish.dmzbetterdragonballs.potential" + next + ".name")))) {
                            throw new AssertionError("DMZPlus client next stage " + next);
                        }
                    }
                    if (noea) {
                        // Opens the Noea wish screen by reflection through its static open(int)
                        // method.
                        Class.forName("com.butterjaffa.noeabosses.client.SuperShenronWishScreen")
                                .getMethod("open", int.class).invoke(null, 77);
                        if (!(mc.f_91080_ instanceof NoeaWishScreen)) throw new AssertionError("Noea menu replacement");
                        // Exactly one Potential Unlock button is expected while a stage remains,
                        // and none at 0.
                        var potential = mc.f_91080_.m_6702_().stream().filter(c -> c instanceof Button b && b.m_6035_().getString().contains("Potential Unlock")).count();
                        if (potential != (next == 0 ? 0 : 1)) throw new AssertionError("Noea client potential count at " + next);
                        if (next != 0 && mc.f_91080_.m_6702_().stream().noneMatch(c -> c instanceof Button b && b.m_6035_().getString().equals(next + "% Potential Unlock"))) {
                            throw new AssertionError("Noea client next stage " + next);
                        }
                        // The training points button must be present at every level.
                        if (mc.f_91080_.m_6702_().stream().noneMatch(c -> c instanceof Button b && b.m_6035_().getString().equals("30 Million Training Points"))) {
                            throw new AssertionError("Noea TP button");
                        }
                    }
                    LoggerFactory.getLogger("BetterBallsMenuTest").info("PASS client menus next={} (Noea={}, DMZPlus={})", next, noea, dmzPlus);
                }
            } finally {
                // Runs even when an assertion fails, so the player's skill and screen are never
                // left at test values.
                skill.setLevel(originalLevel);
                skill.setMaxLevel(originalMax);
                mc.m_91152_(originalScreen);
            }
            LoggerFactory.getLogger("BetterBallsMenuTest").info("ALL CLIENT MENU CHECKS PASSED");
        } catch (Throwable t) {
            LoggerFactory.getLogger("BetterBallsMenuTest").error("CLIENT MENU VERIFICATION FAILED", t);
        }
    }
}
