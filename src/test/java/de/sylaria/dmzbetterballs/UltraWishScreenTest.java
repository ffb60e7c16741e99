package de.sylaria.dmzbetterballs;

import static de.sylaria.dmzbetterballs.WishGrantTest.configure;
import static de.sylaria.dmzbetterballs.WishGrantTest.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import standin.host.Game;

/** Runs in its own JVM with dmzultra 0.6.2 and no DMZ Sparking, so dmzultra's wish screen shows the menu (see pom.xml). */
@Tag("ultra-0.6.2")
class UltraWishScreenTest extends GameTest {
    /** A pick on dmzultra's screen goes through the confirmation, so the configured wish is granted. */
    @Test void configuredWishIsGrantedFromTheUltraScreen() throws Exception {
        configure("{\"id\":\"test:gift\",\"dragon\":\"shenron\",\"name\":\"Gift\",\"rewards\":[{\"type\":\"xp\",\"amount\":7}]}");
        var player = Game.join("Alex");
        var dragon = summon("shenron");
        Game.interact(dragon);
        Game.tick(3);
        assertTrue(Game.press("Gift"));
        Game.tick(3);
        assertTrue(dragon.hasGrantedWish());
        assertEquals(7, player.f_36079_);
    }
}
