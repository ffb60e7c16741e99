/*
 * Switches characters and ultra slots through console commands while dragons summoned earlier are
 * still waiting, and checks that a wish's effect stays with the character it was made for. Both
 * tests rely on WishGrantTest's helpers to configure the Gift wish, summon, wish, and read the
 * chat and the journal.
 */
package de.sylaria.dmzbetterballs;

import static de.sylaria.dmzbetterballs.WishGrantTest.GIFT;
import static de.sylaria.dmzbetterballs.WishGrantTest.configure;
import static de.sylaria.dmzbetterballs.WishGrantTest.confirm;
import static de.sylaria.dmzbetterballs.WishGrantTest.journal;
import static de.sylaria.dmzbetterballs.WishGrantTest.lastChat;
import static de.sylaria.dmzbetterballs.WishGrantTest.summon;
import static de.sylaria.dmzbetterballs.WishGrantTest.wish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inmopx.dmzcharacterslots.api.CharacterSlotApi;

import de.sylaria.dmzbetterballs.core.Rewards;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.host.Console;
import standin.host.Game;

/** Characters switched as a player does (dmzcharacterslots characters, dmzultra slots) while dragons wait. */
class CharacterProfileTest extends GameTest {
    /**
     * The 150% wish is made as Ann, and the shenron is summoned as Ann before the switch to Bee,
     * so that dragon belongs to Ann's state.
     */
    @Test void eachCharacterKeepsItsPotentialMarkerAndItsOwnWishes() throws Exception {
        configure(GIFT);
        var player = Game.join("Alex");
        Console.handle("character Ann");
        wish(summon("super_shenron"), "150% Potential Unlock");
        var old = summon("shenron");
        Console.handle("character Bee");
        // Bee's persistent data has no marker even though Ann unlocked 150%, which shows the
        // marker is kept per character.
        assertFalse(player.getPersistentData().m_128441_("NoeaReleaseCap150"));
        wish(old, "Become Good");
        // The alignment wish on Ann's older dragon is refused for Bee, and the dragon stays
        // ungranted so it can still be used.
        assertEquals("This dragon was summoned before your character changed; it cannot change this character's alignment.", lastChat());
        assertFalse(old.hasGrantedWish());
        var bee = CharacterSlotApi.get().getActiveCharacter(player).orElseThrow().characterId;
        // A fresh porunga wished as Bee must log its first save under Bee's character id.
        assertTrue(Files.readString(journal(wish(summon("porunga"), "Gift"))).contains("PLAYER_SAVED action=1 profile=" + bee));
        // Switching back to Ann restores her marker and her 150 potential.
        Console.handle("character Ann");
        assertTrue(player.getPersistentData().m_128471_("NoeaReleaseCap150"));
        assertEquals(150, Rewards.potential(player));
    }

    @Test void ultraSlotSwitchDropsTheOpenMenu() throws Exception {
        configure(GIFT);
        Game.join("Alex");
        var dragon = summon("porunga");
        // Opening the menu and waiting three ticks leaves it showing before the slot switch. The
        // Gift confirmed afterwards answers a menu built for the old slot and is refused.
        Game.interact(dragon);
        Game.tick(3);
        Console.handle("slot 2");
        confirm("Gift");
        assertEquals("This wish slot or character changed during the summon. Choose an unchanged wish or use a new summon.", lastChat());
        assertFalse(dragon.hasGrantedWish());
    }
}
