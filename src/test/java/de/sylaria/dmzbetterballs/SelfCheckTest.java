package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.custom.WishDefinitions;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.host.Game;

/** The self-checks of -Ddmz.master.verify=true (JVMs of their own, on DragonMineZ 2.1.3, without and with dmzplus); the client check runs once a JVM. */
@Tag("verify")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SelfCheckTest extends GameTest {
    @Test @Order(1) void clientAndServerChecksPassThenTheServerHalts() throws Exception {
        String log = log(() -> {
            Game.join("Alex");
            Game.tick(101);
        });
        assertTrue(log.contains("ALL CLIENT MENU CHECKS PASSED"), log);
        assertTrue(log.contains("PASS ALL BETTER BALLS CHECKS PASSED"), log);
        assertNull(Game.server());
    }

    /** A configured porunga wish leaves no ticketless grant on that dragon: the check is named and the server halts all the same. */
    @Test @Order(2) void aFailingCheckIsNamedAndTheServerStillHalts() throws Exception {
        WishDefinitions.save(JsonParser.parseString("{\"wishes\":[{\"id\":\"test:gift\",\"dragon\":\"porunga\",\"name\":\"Gift\","
                + "\"rewards\":[{\"type\":\"xp\",\"amount\":5}]}]}").getAsJsonObject());
        Game.command("/bdb reload");
        String log = log(() -> Game.tick(101));
        assertTrue(log.contains("WISH VERIFICATION FAILED"), log);
        assertTrue(log.contains("AssertionError: native porunga reference granted through packet handler"), log);
        assertNull(Game.server());
    }
}
