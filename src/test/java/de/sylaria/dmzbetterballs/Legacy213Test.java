/*
 * Runs DragonMineZ 2.1.3's legacy wish path in a simulated game. The first test configures a
 * porunga row and reloads it. It then has a player tick that row together with a native
 * training-point option, confirm, and checks the grant, the TP total and the dragon's transaction
 * journal. The second test pushes raw hex payloads through the console and checks that a packet
 * naming another dragon type and a selection with trailing bytes grant nothing. It then checks
 * that the packet with the dragon's true type still grants.
 */
package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzbetterballs.custom.WishDefinitions;

import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import standin.host.Console;
import standin.host.Game;

/** DragonMineZ 2.1.3 (its own JVM): the legacy packet names a dragon type and is guarded by PotentialGuardMixin. */
@Tag("dmz213")
class Legacy213Test extends GameTest {
    /**
     * Builds a length-prefixed string field for the raw payloads: the character count as at least
     * two lowercase hex digits, then the hex of the text's bytes. For "shenron" that is "07"
     * followed by fourteen hex digits.
     */
    private static String utf(String text) {
        return String.format("%02x", text.length()) + HexFormat.of().formatHex(text.getBytes());
    }

    @Test void configuredAndNativeWishesAreGrantedThroughTheLegacyGuard() throws Exception {
        // The saved definitions only take effect after the reload below, so the reload must come
        // before the dragon is summoned and its menu opened.
        WishDefinitions.save(JsonParser.parseString("{\"wishes\":[{\"id\":\"test:gift\",\"dragon\":\"porunga\",\"name\":\"Gift\","
                + "\"rewards\":[{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3}]}]}").getAsJsonObject());
        Game.command("/bdb reload");
        var player = Game.join("Alex");
        var dragon = DragonWishEntity.summon(player, "porunga");
        Game.interact(dragon);
        // Three ticks let the menu packet reach the client before any button is looked up.
        Game.tick(3);
        assertTrue(Game.press("[ ] Gift"));
        assertTrue(Game.press("[ ] 15 Million Training Points"));
        // Press returns false when no button has this exact label, so this also checks that both
        // toggles above registered before confirming.
        assertTrue(Game.press("Confirm (2/3)"));
        Game.tick(3);
        assertTrue(dragon.hasGrantedWish());
        assertEquals(15_000_000, Rewards.stats(player).getResources().getTrainingPointsExact());
        // The journal is named after the dragon's UUID and sits in the world's better-dragon-balls
        // transactions folder.
        List<String> journal = Files.readAllLines(Game.worldRoot().resolve("data/better-dragon-balls/transactions/" + dragon.m_20148_() + ".log"));
        assertTrue(journal.stream().anyMatch(line -> line.startsWith("RETURNED 1 pick=1 test:gift")), journal.toString());
        // The last journal line must be the commit marker, so the transaction was closed and not
        // left open for recovery.
        assertEquals("PLAYER_AND_COOLDOWN_COMMITTED", journal.get(journal.size() - 1));
    }

    /** A modified client's raw packets: another dragon's type, then a selection with trailing bytes; the true type still works. */
    @Test void forgedDragonTypeAndMalformedPayloadAreRefused() throws Exception {
        var player = Game.join("Alex");
        var dragon = DragonWishEntity.summon(player, "shenron");
        // Sent on DragonMineZ's own channel with a dragon type that differs from the summoned
        // shenron; the checks further down show it grants nothing.
        Console.handle("send dragonminez:main 00 " + utf("super_shenron") + " 01 00000000");
        Game.tick(2);
        // The log is captured only around this send, so the assertion below refers to this
        // payload's decode failure.
        String log = log(() -> Console.handle("send dmzbetterdragonballs:wishes 05 " + "00".repeat(16) + " " + utf("shenron") + " 01 00000000 00000000"));
        Game.tick(2);
        assertTrue(log.contains("DecoderException: Invalid legacy wish selection length"), log);
        assertFalse(dragon.hasGrantedWish());
        assertEquals(0, Rewards.stats(player).getResources().getTrainingPointsExact());
        // The same packet shape as the forged one, with the dragon's real type, must still grant,
        // so the earlier refusals did not consume the dragon.
        Console.handle("send dragonminez:main 00 " + utf("shenron") + " 01 00000000");
        Game.tick(2);
        assertTrue(dragon.hasGrantedWish());
    }
}
