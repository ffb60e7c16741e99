package de.sylaria.dmzbetterballs;

import static de.sylaria.dmzbetterballs.WishGrantTest.summon;
import static de.sylaria.dmzbetterballs.WishGrantTest.wish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.List;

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
}
