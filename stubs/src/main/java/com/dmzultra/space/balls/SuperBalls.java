// Stand-in for dmzultra's Super Dragon Balls: gather, summon the Space Super Shenron, choose a wish, owed stars.
package com.dmzultra.space.balls;

import de.sylaria.dmzrealtime.core.BallSet;
import de.sylaria.dmzrealtime.core.CooldownData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

public final class SuperBalls {
    /** Rest after a granted wish before the balls can be gathered again. */
    static final long REST_MILLIS = 72L * 60L * 60L * 1000L;

    private SuperBalls() {}

    /** Network id of the summoned dragon (derived from its summon id). */
    static int entityId(BallData data) { return data.shenron == null ? 0 : data.shenron.hashCode() & 0x7fffffff; }

    /** Gives the player every scattered ball once the set has rested; false when nothing could be gathered. */
    public static boolean gather(ServerPlayer player) {
        BallData data = BallData.get(player.f_8924_);
        if (System.currentTimeMillis() < data.restUntil(0)) return false;
        List<ItemStack> found = new ArrayList<>();
        for (BallData.Ball ball : data.balls) {
            if (ball.state != BallData.State.SCATTERED) continue;
            ball.state = BallData.State.HELD;
            ball.holder = player.m_20148_();
            found.add(SuperDragonBallItem.stack(ball.star, data.epoch, ball.issue));
        }
        if (found.isEmpty()) return false;
        data.m_77762_();
        for (ItemStack stack : found) give(player, stack);
        return true;
    }

    /** Summons the dragon when the player holds all seven balls; their items are consumed. */
    public static boolean summon(ServerPlayer player) {
        BallData data = BallData.get(player.f_8924_);
        if (data.shenron != null) return false;
        int[] slots = new int[8];
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41619_() || !(stack.m_41720_() instanceof SuperDragonBallItem)) continue;
            int star = SuperDragonBallItem.star(stack);
            if (star < 1 || star > 7) continue;
            BallData.Ball ball = data.balls.get(star - 1);
            if (ball.state == BallData.State.HELD && player.m_20148_().equals(ball.holder) && ball.issue == SuperDragonBallItem.issue(stack)) slots[star] = i + 1;
        }
        for (int star = 1; star <= 7; star++) if (slots[star] == 0) return false;
        for (int star = 1; star <= 7; star++) {
            player.m_150109_().m_6836_(slots[star] - 1, ItemStack.f_41583_);
            BallData.Ball ball = data.balls.get(star - 1);
            ball.state = BallData.State.SUMMONED;
            ball.holder = null;
        }
        data.epoch++;
        data.summonEpoch = data.epoch;
        data.summoner = player.m_20148_();
        data.shenron = UUID.randomUUID();
        data.summonUniverse = 0;
        data.m_77762_();
        reopen(player);
        return true;
    }

    /** Ends the summon without a wish: the stars go back to the summoner as owed stars. */
    public static void dismiss(ServerPlayer player) {
        BallData data = BallData.get(player.f_8924_);
        if (data.shenron == null || !player.m_20148_().equals(data.summoner)) return;
        release(data);
        payOwed(player);
    }

    /** A summon does not outlast the server: at the next start its stars are owed to the summoner (paid at login). */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        BallData data = BallData.get(event.getServer());
        if (data.shenron != null) release(data);
    }

    private static void release(BallData data) {
        for (BallData.Ball ball : data.balls) {
            if (ball.state != BallData.State.SUMMONED) continue;
            ball.state = BallData.State.HELD;
            ball.holder = data.summoner;
            data.owed.add(new BallData.Owed(data.summoner, ball.star, data.epoch, ball.issue));
        }
        data.summoner = null;
        data.shenron = null;
        data.m_77762_();
    }

    /** Sends the wish menu again; false when the player is not facing their summoned dragon. */
    static boolean reopen(ServerPlayer player) {
        BallData data = BallData.get(player.f_8924_);
        if (data.shenron == null || !player.m_20148_().equals(data.summoner)) return false;
        List<BallNet.WishLine> lines = WishService.lines(player);
        if (player.f_8906_ != null) BallNet.sendMenu(player, entityId(data), lines);
        return true;
    }

    public static void choose(ServerPlayer player, int entity, String id, int target) {
        BallData data = BallData.get(player.f_8924_);
        if (data.shenron == null || !player.m_20148_().equals(data.summoner) || entity != entityId(data)) return;
        Component refused = WishService.refusal(player, id, target);
        if (refused != null) {
            player.m_213846_(refused);
            reopen(player);
            return;
        }
        Component granted = WishService.grant(player, id, target, data.epoch);
        if (granted == null) {
            reopen(player);
            return;
        }
        data.grantedEpoch = data.epoch;
        data.wishes++;
        data.summoner = null;
        data.shenron = null;
        for (BallData.Ball ball : data.balls) {
            if (ball.state != BallData.State.SUMMONED) continue;
            ball.state = BallData.State.SCATTERED;
            ball.holder = null;
            ball.issue++;
        }
        data.rest(data.summonUniverse, System.currentTimeMillis() + REST_MILLIS);
        data.m_77762_();
        if (ModList.get().isLoaded("dmzrealtime")) Realtime.book(player);
        player.m_213846_(Component.m_237110_("message.dmzultra.space.granted", granted));
    }

    /** Pays out the stars owed to this player. */
    static void payOwed(ServerPlayer player) {
        BallData data = BallData.get(player.f_8924_);
        List<BallData.Owed> mine = new ArrayList<>();
        for (BallData.Owed star : data.owed) if (star.player().equals(player.m_20148_())) mine.add(star);
        if (mine.isEmpty()) return;
        data.owed.removeAll(mine);
        data.m_77762_();
        for (BallData.Owed star : mine) give(player, SuperDragonBallItem.stack(star.star(), star.epoch(), star.issue()));
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) payOwed(player);
    }

    /** dmzrealtime is referenced only from here, after its loaded check. */
    private static final class Realtime {
        static void book(ServerPlayer player) {
            CooldownData clocks = CooldownData.get(player.f_8924_);
            clocks.begin(clocks.key(BallSet.SUPER, player.m_20148_()), System.currentTimeMillis(), REST_MILLIS);
        }
    }
}
