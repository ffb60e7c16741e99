/*
 * Plays wishes the way a player does: summon a dragon, right-click it, wait for the menu, press
 * rows and then the last button, and finally check the grant, the chat reply and the saved files.
 * configure replaces the wish definitions and reloads them, and summon clears the ball set's
 * cooldown first, so one test can summon several times. wish and confirm drive the screen, and
 * journal finds the dragon's transaction log under the world root. WishRecoveryTest and
 * UltraWishScreenTest reuse these helpers through static imports, so changing them affects both.
 */
package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzbetterballs.custom.WishDefinitions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import standin.host.Game;

/** Wishes on DragonMineZ dragons as a player makes them: right-click, wish screen, confirm. */
class WishGrantTest extends GameTest {
    /**
     * The rewards run item, xp, tp, and the journal test expects three actions numbered 1 to 3 in
     * that order.
     */
    static final String GIFT = "{\"id\":\"test:gift\",\"dragon\":\"porunga\",\"name\":\"Gift\",\"rewards\":["
            + "{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3},{\"type\":\"xp\",\"amount\":100},"
            + "{\"type\":\"tp\",\"amount\":1000}]}";

    /** Writes the configured wishes and reloads them as an operator does. */
    static void configure(String... wishes) throws IOException {
        // Wraps the entries in {"wishes":[...]} before saving; reload has to reply exactly ACTIVE,
        // so an invalid entry fails the test at this point.
        WishDefinitions.save(JsonParser.parseString("{\"wishes\":[" + String.join(",", wishes) + "]}").getAsJsonObject());
        assertEquals(List.of("Wish definitions active."), Game.command("/bdb reload"));
    }

    /** dmzrealtime books the ball set's cooldown after each wish; an operator resets it first. */
    static DragonWishEntity summon(String dragon) {
        // The reset goes by the ball set id from the dragon's DragonDefinition, not by the dragon
        // name.
        Game.command("/dragonball cooldown reset " + DragonDefinition.get(dragon).getBallSetId());
        return DragonWishEntity.summon(Game.player(), dragon);
    }

    /** Right-clicks the dragon, lets the menu handshake run, presses the rows, then the confirm button. */
    static DragonWishEntity wish(DragonWishEntity dragon, String... rows) {
        Game.interact(dragon);
        // Three ticks let the menu handshake finish; refusalsKeepTheDragonAndSayWhy waits only one
        // and gets "Wish menu expired".
        Game.tick(3);
        confirm(rows);
        return dragon;
    }

    static void confirm(String... rows) {
        // Rows are labelled "[ ] " plus the wish name, and the row text becomes the failure
        // message.
        for (String row : rows) assertTrue(Game.press("[ ] " + row), row);
        List<Button> buttons = Game.buttons();
        // The last button on the screen is pressed as the confirmation.
        assertTrue(Game.press(buttons.get(buttons.size() - 1).m_6035_().getString()));
        // The grant runs during these ticks, so the assertions that follow see its result.
        Game.tick(3);
    }

    /**
     * Fails with IndexOutOfBoundsException if nothing has been said in chat.
     */
    static String lastChat() { return Game.chat().get(Game.chat().size() - 1); }

    /**
     * One log per dragon, named after the dragon's identifier, under
     * data/better-dragon-balls/transactions.
     */
    static Path journal(DragonWishEntity dragon) {
        return Game.worldRoot().resolve("data/better-dragon-balls/transactions/" + dragon.m_20148_() + ".log");
    }

    @Test void trainingPointWishesCredit15And30Million() {
        var player = Game.join("Alex");
        assertTrue(wish(summon("porunga"), "15 Million Training Points").hasGrantedWish());
        assertEquals(15_000_000, Rewards.stats(player).getResources().getTrainingPointsExact());
        assertTrue(wish(summon("super_shenron"), "30 Million Training Points").hasGrantedWish());
        // The totals add up: 15,000,000 plus 30,000,000 gives 45,000,000.
        assertEquals(45_000_000, Rewards.stats(player).getResources().getTrainingPointsExact());
    }

    @Test void potentialRisesInStepsUpTo200() {
        var player = Game.join("Alex");
        for (int stage : new int[] {150, 175, 200}) {
            assertTrue(wish(summon("super_shenron"), stage + "% Potential Unlock").hasGrantedWish());
            assertEquals(stage, Rewards.potential(player));
        }
        Game.interact(summon("super_shenron"));
        Game.tick(3);
        // Once potential reaches 200, the menu offers no Potential row at all.
        assertTrue(Game.buttons().stream().noneMatch(b -> b.m_6035_().getString().contains("Potential")));
    }

    /** A menu opened at 175% still offers 200%; reached meanwhile, the wish is refused and the dragon kept. */
    @Test void potentialWishAt200IsRefusedUnspent() {
        var player = Game.join("Alex");
        Rewards.raisePotential(Rewards.stats(player).getSkills(), 175);
        // Synced at 175, so the menu still offers 200; the raise to 200 that follows is not
        // synced, and the server refuses the stale pick.
        Rewards.sync(player);
        var dragon = summon("super_shenron");
        Game.interact(dragon);
        Game.tick(3);
        Rewards.raisePotential(Rewards.stats(player).getSkills(), 200);
        confirm("200% Potential Unlock");
        assertEquals("Potential is already at least 200%. Your wish has not been spent.", lastChat());
        assertFalse(dragon.hasGrantedWish());
    }

    @Test void alignmentIsSetAndRefusedWhenUnchangedOrMajin() {
        var player = Game.join("Alex");
        var resources = Rewards.stats(player).getResources();
        // A neutral pick on a neutral player is refused and the wish is not spent, so the same
        // dragon then grants Good, which sets alignment to 100.
        var dragon = wish(summon("shenron"), "Become Neutral");
        assertEquals("Your alignment is already that.", lastChat());
        assertTrue(wish(dragon, "Become Good").hasGrantedWish());
        assertEquals(100, resources.getAlignment());
        // With the majin effect only Evil is accepted, and Evil sets alignment to 0.
        Rewards.stats(player).getEffects().addEffect("majin");
        dragon = wish(summon("shenron"), "Become Neutral");
        assertEquals("The majin mark only lets you wish for evil.", lastChat());
        assertTrue(wish(dragon, "Become Evil").hasGrantedWish());
        assertEquals(0, resources.getAlignment());
        assertEquals("Your alignment is now: Become Evil", lastChat());
    }

    @Test void configuredWishIsGrantedActionByActionAndCommitted() throws IOException {
        configure(GIFT);
        var player = Game.join("Alex");
        var dragon = wish(summon("porunga"), "Gift");
        assertTrue(dragon.hasGrantedWish());
        List<String> steps = new ArrayList<>();
        // Keeps only the step records and strips their pick= and profile= suffixes, so the test
        // can compare exact lines.
        for (String line : Files.readAllLines(journal(dragon)))
            if (line.matches("(STARTED|RETURNED) .*|PLAYER_SAVED .*|HANDLER_RETURNED|PLAYER_AND_COOLDOWN_COMMITTED"))
                steps.add(line.replaceAll(" (pick|profile)=.*", ""));
        // Each action starts, saves the player and returns; after that comes one handler return
        // and one final commit.
        assertEquals(List.of("STARTED 1", "PLAYER_SAVED action=1", "RETURNED 1", "STARTED 2", "PLAYER_SAVED action=2",
                "RETURNED 2", "STARTED 3", "PLAYER_SAVED action=3", "RETURNED 3", "HANDLER_RETURNED",
                "PLAYER_AND_COOLDOWN_COMMITTED"), steps);
        CompoundTag saved = NbtIo.m_128937_(Game.worldRoot().resolve("playerdata/" + player.m_20148_() + ".dat").toFile());
        // The saved receipt records this dragon as the transaction and 3 as the last action paid.
        CompoundTag receipt = saved.m_128469_("ForgeData").m_128469_("BetterDragonBallsLastPlayerReceipt");
        assertEquals(dragon.m_20148_(), receipt.m_128342_("Transaction"));
        assertEquals(3, receipt.m_128451_("Action"));
        CompoundTag stack = saved.m_128437_("Inventory", 10).m_128728_(0);
        assertEquals("minecraft:diamond", stack.m_128461_("id"));
        assertEquals(3, stack.m_128445_("Count"));
        assertEquals(100, saved.m_128451_("XpTotal"));
        assertEquals(1000, saved.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Resources")
                .m_128459_("TrainingPointsD"));
        // The cooldown ledger records the payment under "namek/" plus the player's identifier,
        // pointing at the same dragon.
        CompoundTag ledger = NbtIo.m_128937_(Game.worldRoot().resolve("data/dmz_realtime_cooldowns.dat").toFile());
        assertEquals(dragon.m_20148_(), ledger.m_128469_("data").m_128469_("BetterDragonBallsPayments")
                .m_128469_("namek/" + player.m_20148_()).m_128342_("Transaction"));
    }

    @Test void refusalsKeepTheDragonAndSayWhy() throws IOException {
        configure(GIFT, "{\"id\":\"test:veteran\",\"dragon\":\"porunga\",\"name\":\"Veteran\",\"rewards\":"
                + "[{\"type\":\"xp\",\"amount\":5}],\"requirements\":[{\"type\":\"rpg_level\",\"level\":5}]}");
        Game.join("Alex");
        var foreign = summon("porunga");
        Game.logout();
        var player = Game.join("Bob");
        Game.interact(foreign);
        Game.tick(3);
        // A dragon summoned by another player shows no menu to the second player; the chat names
        // its owner.
        assertTrue(Game.buttons().isEmpty());
        assertEquals("This dragon only grants the wishes of Alex.", lastChat());

        var dragon = summon("porunga");
        Game.interact(dragon);
        // A single tick is too short for the menu handshake, so the pick is answered with an
        // expiry message.
        Game.tick(1);
        confirm("Gift");
        assertEquals("Wish menu expired. Open the dragon's menu again.", lastChat());
        wish(dragon, "Veteran");
        assertEquals("Your character does not meet the requirements for this wish.", lastChat());
        var stone = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:cobblestone"));
        // Filling all 36 slots with cobblestone leaves no room for the diamonds, so the grant is
        // refused up front.
        for (int slot = 0; slot < 36; slot++) player.m_150109_().m_36054_(new ItemStack(stone, 64));
        wish(dragon, "Gift");
        assertEquals("Cannot grant this selection. Check your wish slots and inventory space.", lastChat());
        // No refusal spends the dragon or writes a journal file.
        for (var kept : List.of(foreign, dragon)) {
            assertFalse(kept.hasGrantedWish());
            assertFalse(Files.exists(journal(kept)));
        }
    }
}
