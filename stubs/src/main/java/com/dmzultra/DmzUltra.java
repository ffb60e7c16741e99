// Stand-in for the dmzultra mod class: registers its item, channels, growth modifiers, moment and wish listeners and event handlers.
package com.dmzultra;

import com.dmzultra.allies.Downed;
import com.dmzultra.diffplus.DiffHooks;
import com.dmzultra.diffplus.DiffRewards;
import com.dmzultra.economy.food.Meals;
import com.dmzultra.engage.MomentBus;
import com.dmzultra.jjk.finger.FingerEvents;
import com.dmzultra.jjk.technique.blood.BloodManipulation;
import com.dmzultra.jjk.technique.heavenly.HeavenlyRestriction;
import com.dmzultra.jjk.technique.yuji.SoulBoundary;
import com.dmzultra.jjk.tools.ToolHits;
import com.dmzultra.jjk.vessel.VesselService;
import com.dmzultra.lanes.Nb9Lane;
import com.dmzultra.ledger.Ledger;
import com.dmzultra.mods.ModHooks;
import com.dmzultra.nballs.scene.NbScene;
import com.dmzultra.nballs.wish.NballsWishNet;
import com.dmzultra.nballs.wish.NballsWishService;
import com.dmzultra.origins.OriginEvents;
import com.dmzultra.potential.Potential;
import com.dmzultra.progression.deeds.DeedHooks;
import com.dmzultra.progression.realism.RealismEvents;
import com.dmzultra.quest.QuestReward;
import com.dmzultra.r3.bleach.visown.VisOwnSounds;
import com.dmzultra.r3.combat.control.ControlEvents;
import com.dmzultra.r3.combat.school.SchoolEvents;
import com.dmzultra.r3.soulreaper.moves.cero.CeroSwap;
import com.dmzultra.race.heritage.namekian.NamekHealing;
import com.dmzultra.race.hooks.glind.TwilightVerdict;
import com.dmzultra.race.parts.PartEvents;
import com.dmzultra.race.subrace.SubRaceService;
import com.dmzultra.race.subrace.z1.Z1Events;
import com.dmzultra.race.yardrat.spirit.SpiritRoutes;
import com.dmzultra.rpg.RpgNet;
import com.dmzultra.rpg.RpgService;
import com.dmzultra.rpg.TpDoor;
import com.dmzultra.rpg.gear.GearEffects;
import com.dmzultra.rpg.unlock.UnlockService;
import com.dmzultra.space.balls.BallNet;
import com.dmzultra.space.balls.SuperBalls;
import com.dmzultra.space.balls.SuperDragonBallItem;
import com.dmzultra.talk.TalkHooks;
import com.dmzultra.tpscale.GrowthScale;
import com.dmzultra.wishes.client.DragonWishScreen;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("dmzultra")
public final class DmzUltra {
    /** Classes whose static @SubscribeEvent handlers go on the Forge bus. */
    private static final List<Class<?>> HANDLERS = List.of(
            // DMZ TP gains
            TpDoor.class, QuestReward.class, SubRaceService.class, RealismEvents.class, GrowthScale.class,
            DeedHooks.class, ModHooks.class, MomentBus.class, DiffRewards.class,
            // RPG records, XP and levels
            RpgService.class, Meals.class, GearEffects.class, UnlockService.class, SpiritRoutes.class,
            // healing
            Downed.class, SoulBoundary.class, TwilightVerdict.class, ToolHits.class, PartEvents.class,
            FingerEvents.class, DiffHooks.class, Z1Events.class, NamekHealing.class,
            // effects and sounds
            ControlEvents.class, VesselService.class, BloodManipulation.Events.class, HeavenlyRestriction.Events.class,
            VisOwnSounds.class, CeroSwap.class,
            // owed Super Dragon Balls at login; crafted summons end with their server; unsaved ledger deliveries roll back at login
            SuperBalls.class, NballsWishService.class, Ledger.class);

    public DmzUltra() {
        ForgeRegistries.ITEMS.register(new ResourceLocation("dmzultra", "super_dragon_ball"), SuperDragonBallItem.ITEM);
        RpgNet.register();
        BallNet.register();
        NballsWishNet.register();
        Potential.register();
        SchoolEvents.listen();
        OriginEvents.listen();
        TalkHooks.listen();
        Nb9Lane.setup();
        NbScene.install();
        for (Class<?> handler : HANDLERS) MinecraftForge.EVENT_BUS.register(handler);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, DragonWishScreen::replace);
    }
}
