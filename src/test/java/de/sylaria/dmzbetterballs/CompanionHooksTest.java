package de.sylaria.dmzbetterballs;

import static de.sylaria.dmzbetterballs.WishGrantTest.GIFT;
import static de.sylaria.dmzbetterballs.WishGrantTest.configure;
import static de.sylaria.dmzbetterballs.WishGrantTest.summon;
import static de.sylaria.dmzbetterballs.WishGrantTest.wish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.Test;

import standin.host.Game;

/** The smaller companion-mod hooks, each from where a player meets it. */
class CompanionHooksTest extends GameTest {
    /** dmzplus ships the toronbo catalog; its cereal-set dragon shows that catalog, not shenron's, and grants from it. */
    @Test void toronboOpensItsOwnCatalog() {
        var player = Game.join("Alex");
        var dragon = summon("toronbo");
        Game.interact(dragon);
        Game.tick(3);
        assertEquals(List.of("[ ] wish.dmzplus.toronbo.tps.name", "[ ] wish.dmzplus.toronbo.restore.name", "Grant (0/1)"),
                Game.buttons().stream().map(b -> b.m_6035_().getString()).toList());
        assertTrue(wish(dragon, "wish.dmzplus.toronbo.tps.name").hasGrantedWish());
        assertTrue(Rewards.stats(player).getResources().getTrainingPointsExact() > 0);
    }

    /** Another mod listening to experience changes. */
    public static final class XpListener {
        @SubscribeEvent public void changed(PlayerXpEvent.XpChange event) {}
    }

    /** While another mod reacts to XP changes, a wish giving XP is declined and the dragon kept. */
    @Test void xpWishIsDeclinedWhileXpListenersExist() throws Exception {
        configure(GIFT);
        var player = Game.join("Alex");
        var listener = new XpListener();
        MinecraftForge.EVENT_BUS.register(listener);
        try {
            var dragon = wish(summon("porunga"), "Gift");
            assertFalse(dragon.hasGrantedWish());
            assertEquals(0, player.f_36079_);
            assertTrue(Game.chat().contains("Another mod reacts to experience changes; experience wishes are unavailable here."));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }
}
