package de.sylaria.dmzbetterballs;

import static de.sylaria.dmzbetterballs.WishGrantTest.configure;
import static de.sylaria.dmzbetterballs.WishGrantTest.confirm;
import static de.sylaria.dmzbetterballs.WishGrantTest.journal;
import static de.sylaria.dmzbetterballs.WishGrantTest.lastChat;
import static de.sylaria.dmzbetterballs.WishGrantTest.summon;
import static de.sylaria.dmzbetterballs.WishGrantTest.wish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;

import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzrealtime.core.CooldownData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.host.Game;

/** Wishes cut short by a halted server, finished or handed to an operator on the same world. */
class WishRecoveryTest extends GameTest {
    /** The diamonds come last, so halting at them interrupts the wish's final action. */
    private static final String GIFT = "{\"id\":\"test:gift\",\"dragon\":\"porunga\",\"name\":\"Gift\",\"rewards\":["
            + "{\"type\":\"xp\",\"amount\":100},{\"type\":\"tp\",\"amount\":1000},"
            + "{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3}]}";

    private static String lastRecord(DragonWishEntity dragon) throws IOException {
        List<String> lines = Files.readAllLines(journal(dragon));
        return lines.get(lines.size() - 1);
    }

    /** Diamonds, total XP and training points held by a saved player. */
    private static List<Number> gift(CompoundTag player) {
        int diamonds = 0;
        for (Tag stack : player.m_128437_("Inventory", 10))
            if (((CompoundTag) stack).m_128461_("id").equals("minecraft:diamond")) diamonds += ((CompoundTag) stack).m_128445_("Count");
        return List.of(diamonds, player.m_128451_("XpTotal"),
                player.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Resources").m_128459_("TrainingPointsD"));
    }

    /** Right-clicks a new dragon and confirms Gift; the server halts at the given points of the grant. */
    private static DragonWishEntity haltedGift(String... points) {
        var dragon = summon("porunga");
        Game.interact(dragon);
        Game.tick(3);
        Game.haltAt(points);
        assertThrows(Game.Halted.class, () -> confirm("Gift"));
        return dragon;
    }

    /** Halted after the diamonds were saved to playerdata but not to level.dat; the next login finishes the wish once. */
    @Test void loginFinishesAWishHaltedWhileSaved() throws IOException {
        configure(GIFT);
        Game.join("Alex");
        var dragon = haltedGift("item minecraft:diamond", "playerdata Alex");
        Game.start(world);
        var player = Game.join("Alex");
        assertEquals("PLAYER_AND_COOLDOWN_COMMITTED", lastRecord(dragon));
        List<Number> once = List.of(3, 100, 1000.0);
        assertEquals(once, gift(player.m_20240_(new CompoundTag())));
        assertEquals(once, gift(NbtIo.m_128937_(world.resolve("playerdata/" + player.m_20148_() + ".dat").toFile())));
        assertEquals(once, gift(NbtIo.m_128937_(world.resolve("level.dat").toFile()).m_128469_("Data").m_128469_("Player")));
    }

    /** Halted while the first action was saved, on a dragon saved before: login merges that action, wishing again pays the rest once. */
    @Test void wishingAgainOnTheSavedDragonPaysTheRestOnce() throws IOException {
        configure(WishGrantTest.GIFT);
        Game.join("Alex");
        UUID summon = summon("porunga").m_20148_();
        Game.stop();
        Game.start(world);
        Game.join("Alex");
        Game.interact(Game.server().m_129783_().m_8791_(summon));
        Game.tick(3);
        Game.haltAt("item minecraft:diamond", "playerdata Alex");
        assertThrows(Game.Halted.class, () -> confirm("Gift"));
        Game.start(world);
        var player = Game.join("Alex");
        var dragon = wish((DragonWishEntity) Game.server().m_129783_().m_8791_(summon), "Gift");
        assertEquals("PLAYER_AND_COOLDOWN_COMMITTED", lastRecord(dragon));
        assertEquals(List.of(3, 100, 1000.0), gift(player.m_20240_(new CompoundTag())));
        assertEquals(List.of(3, 100, 1000.0), gift(NbtIo.m_128937_(world.resolve("playerdata/" + player.m_20148_() + ".dat").toFile())));
    }

    /** The dragon was saved before its wish; the wish committed, then the server halted before saving it again. */
    @Test void committedDragonLoadsGranted() throws IOException {
        configure(GIFT);
        Game.join("Alex");
        UUID summon = summon("porunga").m_20148_();
        Game.stop();
        Game.start(world);
        Game.join("Alex");
        var dragon = wish((DragonWishEntity) Game.server().m_129783_().m_8791_(summon), "Gift");
        assertEquals("PLAYER_AND_COOLDOWN_COMMITTED", lastRecord(dragon));
        Game.haltAt("playerdata Alex");
        assertThrows(Game.Halted.class, Game::logout);
        Game.start(world);
        assertTrue(((DragonWishEntity) Game.server().m_129783_().m_8791_(summon)).hasGrantedWish());
    }

    /** An orderly stop marks its run closed; a halted run's summon is reported at the next start and blocks its scope. */
    @Test void startReportsTheSummonOfAHaltedRun() throws IOException {
        configure(GIFT);
        Game.join("Alex");
        var done = wish(summon("porunga"), "Gift");
        String run = Files.readAllLines(journal(done)).get(0).split("[= ]")[2];
        Game.stop();
        assertTrue(Files.isRegularFile(journal(done).resolveSibling("runs/" + run + ".closed")));
        Game.start(world);
        Game.join("Alex");
        var cut = haltedGift("item minecraft:diamond");
        PrintStream err = System.err;
        var log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Game.start(world);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("require manual verification: /bdb incidents inspect " + cut.m_20148_()), log.toString());
        assertFalse(log.toString().contains(done.m_20148_().toString()));
        Game.join("Alex");
        wish(summon("porunga"), "Gift");
        assertEquals("This wish could not be reserved. Contact a server administrator.", lastChat());
    }

    /** The second exact point no longer fits the balance the first one reached: the grant fails mid-wish and is kept as an incident. */
    @Test void failedGrantBecomesAnIncidentThatBlocksTheSummon() throws IOException {
        configure("{\"id\":\"test:exact\",\"dragon\":\"porunga\",\"name\":\"Exact\",\"rewards\":["
                + "{\"type\":\"fixed_tp\",\"amount\":1},{\"type\":\"fixed_tp\",\"amount\":1}]}");
        var player = Game.join("Alex");
        Rewards.stats(player).getResources().setTrainingPointsExact(0x1p53 - 1);
        var dragon = wish(summon("porunga"), "Exact");
        assertEquals("Your wish was interrupted. Report summon " + dragon.m_20148_() + " to a server administrator.", lastChat());
        Game.stop();
        CompoundTag incident = NbtIo.m_128937_(world.resolve("data/dmzbetterdragonballs_wish_incidents.dat").toFile())
                .m_128469_("data").m_128469_("incidents").m_128469_(dragon.m_20148_().toString());
        assertEquals("Wish Exact: 1 of 2 actions returned before action 2 failed", incident.m_128461_("failure"));
    }

    @Test void incidentsAreListedInspectedAndClosedWithConfirmAndReason() throws IOException {
        configure(GIFT);
        Game.join("Alex");
        var dragon = haltedGift("item minecraft:diamond");
        Game.start(world);
        String summon = dragon.m_20148_().toString();
        List<String> journal = Files.readAllLines(journal(dragon));
        assertEquals(List.of(summon + ".log", "Transactions awaiting administrative review: 1"), Game.command("/bdb incidents open"));
        assertEquals(journal, Game.command("/bdb incidents inspect " + summon));
        assertEquals(List.of("[failure] Wish journal: Unknown transaction"),
                Game.command("/bdb incidents close " + UUID.randomUUID() + " confirm Paid by hand"));
        Game.command("/bdb incidents close " + summon + " Paid by hand");
        Game.command("/bdb incidents close " + summon + " confirm ");
        assertEquals(journal, Files.readAllLines(journal(dragon)));
        List<String> closed = Game.command("/bdb incidents close " + summon + " confirm Paid by hand");
        assertTrue(closed.get(closed.size() - 1).matches("ADMIN_REVIEWED \\S+ Server Paid by hand END"), closed.toString());
        assertEquals(List.of("Transactions awaiting administrative review: 0"), Game.command("/bdb incidents open"));
    }

    /**
     * Halted before dmzrealtime booked the set, or once it booked it (the booking kept ahead of the ledger): the next
     * login saves the cooldown with its payment before the commit, and the set stays on cooldown.
     */
    @ParameterizedTest @ValueSource(strings = {"cooldown namek", "booked namek"})
    void cooldownIsSavedWithItsPaymentAfterAHalt(String point) throws IOException {
        configure(GIFT);
        Game.join("Alex");
        var dragon = haltedGift(point);
        Game.start(world);
        var player = Game.join("Alex");
        String key = "namek/" + player.m_20148_();
        assertEquals("PLAYER_AND_COOLDOWN_COMMITTED", lastRecord(dragon));
        CooldownData ledger = CooldownData.load(NbtIo.m_128937_(world.resolve("data/dmz_realtime_cooldowns.dat").toFile()).m_128469_("data"));
        assertTrue(ledger.deadline(key) > System.currentTimeMillis());
        assertEquals(dragon.m_20148_(), ledger.m_7176_(new CompoundTag()).m_128469_("BetterDragonBallsPayments")
                .m_128469_(key).m_128342_("Transaction"));
        assertFalse(wish(DragonWishEntity.summon(player, "porunga"), "Gift").hasGrantedWish());
        assertEquals(List.of(3, 100, 1000.0), gift(player.m_20240_(new CompoundTag())));
    }
}
