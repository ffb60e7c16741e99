/*
 * Drives the noeabosses Super Shenron wish menu from the client side and checks what the server
 * keeps. Small helpers configure rows and reload, summon and open a dragon, read button labels,
 * press or send raw channel packets, and read the journal, saved NBT files and pending intent
 * files under the world root. The tests cover menu paging and filtering, native options and
 * cancel, a configured row paid with the summon token, and recovery after a halt at two points.
 * They also cover refused requests that must leave no grant and no journal. Each step that reaches
 * the server is followed by ticks so its effects exist before the assertions.
 */
package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.NoeaBosses;
import com.butterjaffa.noeabosses.entity.SuperShenronEntity;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import de.sylaria.dmzbetterballs.compat.noea.WishNetwork;
import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzbetterballs.custom.WishDefinitions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.host.Game;

/** The noeabosses Super Shenron as a player uses it: right-click, the mod's wish screen, a native option or a configured row. */
class NoeaWishTest extends GameTest {
    /**
     * Gives 50 XP and 3 diamonds; the tests check exactly these amounts in the saved player file.
     */
    private static final String GIFT = "{\"id\":\"test:gift\",\"dragon\":\"noeabosses:super_shenron\",\"name\":\"Gift\",\"rewards\":["
            + "{\"type\":\"xp\",\"amount\":50},{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3}]}";

    private static void configure(String... wishes) throws IOException {
        WishDefinitions.save(JsonParser.parseString("{\"wishes\":[" + String.join(",", wishes) + "]}").getAsJsonObject());
        // The reload must answer with exactly this single line, so a row that fails to load stops
        // the test here and not at a later menu check.
        assertEquals(List.of("Wish definitions active."), Game.command("/bdb reload"));
    }

    /** Resets the Super cooldown, summons the player's dragon with its token and opens its menu. */
    private static SuperShenronEntity open() {
        // Resetting the Super cooldown first lets one test call open() several times and summon a
        // fresh dragon each time.
        Game.command("/dragonball cooldown reset super");
        var player = Game.player();
        // Summons two blocks along X from the player, at the player's height.
        var dragon = NoeaBosses.summon(player, player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        Game.interact(dragon);
        Game.tick(3);
        return dragon;
    }

    /**
     * Untranslated keys appear as their raw key text, which is why expected label lists mix keys
     * with plain names.
     */
    private static List<String> labels() { return Game.buttons().stream().map(b -> b.m_6035_().getString()).toList(); }

    private static void press(String label) {
        assertTrue(Game.press(label), label);
        Game.tick(3);
    }

    /**
     * Goes straight over the wish channel, past the screen, so the server's own checks on entity
     * id, option and selection are what refuse it.
     */
    private static void send(Object packet) {
        WishNetwork.CHANNEL.sendToServer(packet);
        Game.tick(3);
    }

    /**
     * Fails when the chat is empty, since it indexes the last entry.
     */
    private static String lastChat() { return Game.chat().get(Game.chat().size() - 1); }

    private static Path journal(SuperShenronEntity dragon) {
        return Game.worldRoot().resolve("data/better-dragon-balls/transactions/" + dragon.m_20148_() + ".log");
    }

    private static CompoundTag saved(String file) throws IOException {
        return NbtIo.m_128937_(Game.worldRoot().resolve(file).toFile());
    }

    /**
     * Intent files are kept per player UUID; the tests need length 0, so the folder must exist and
     * be empty, because a missing folder gives null here.
     */
    private static File[] intents(ServerPlayer player) {
        return Game.worldRoot().resolve("data/better-dragon-balls/transactions/noea/" + player.m_20148_()).toFile().listFiles();
    }

    /**
     * Reads the Inventory list of compound tags (type 10) and sums Count over every stack whose id
     * matches, so a split stack still counts in full.
     */
    private static int count(CompoundTag player, String item) {
        return player.m_128437_("Inventory", 10).stream().map(CompoundTag.class::cast)
                .filter(s -> s.m_128461_("id").equals(item)).mapToInt(s -> s.m_128445_("Count")).sum();
    }

    @Test void menuListsNativeOptionsAndPagesConfiguredRows() throws IOException {
        // Two rows, the second a renamed copy, to push one configured row onto the second page.
        configure(GIFT, GIFT.replace("test:gift", "test:spare").replace("\"Gift\"", "\"Spare\""));
        var player = Game.join("Alex");
        var dragon = open();
        // The first page holds ten option rows: nine native ones and Gift. Spare therefore moves
        // to the next page, and the paging and cancel buttons follow the rows.
        assertEquals(List.of("screen.noeabosses.super_shenron.immortality", "150% Potential Unlock",
                "screen.noeabosses.super_shenron.mastery", "screen.noeabosses.super_shenron.waifu", "A New Body",
                "30 Million Training Points", "Become Good", "Become Neutral", "Become Evil", "Gift", "<", ">", "gui.cancel"), labels());
        press(">");
        assertEquals(List.of("Spare", "<", ">", "gui.cancel"), labels());
        // Raising potential to 200 and syncing, then reopening the same dragon, checks the menu is
        // rebuilt per open. The second entry is now mastery, so the 150% row is no longer listed.
        Rewards.raisePotential(Rewards.stats(player).getSkills(), 200);
        Rewards.sync(player);
        Game.interact(dragon);
        Game.tick(3);
        assertEquals("screen.noeabosses.super_shenron.mastery", labels().get(1));
    }

    @Test void nativeOptionsGrantThroughNoeaAndCancelGrantsNothing() throws IOException {
        var player = Game.join("Alex");
        var dragon = open();
        // Cancelling must leave the dragon ungranted, so the same dragon can be opened again and
        // used below.
        press("gui.cancel");
        assertFalse(dragon.hasGrantedWish());
        Game.interact(dragon);
        Game.tick(3);
        press("30 Million Training Points");
        assertEquals("You received 30000000 training points.", lastChat());
        assertTrue(dragon.hasGrantedWish());
        assertEquals(30_000_000, Rewards.stats(player).getResources().getTrainingPointsExact());
        // Each later option needs a fresh dragon because the previous one has granted; open()
        // resets the cooldown to allow it.
        open();
        press("150% Potential Unlock");
        assertEquals(150, Rewards.potential(player));
        open();
        press("Become Evil");
        assertEquals(0, Rewards.stats(player).getResources().getAlignment());
        // The live player's serialized inventory holds no summon token after the native wishes.
        assertEquals(0, count(player.m_20240_(new CompoundTag()), "noeabosses:super_shenron_summon"));
    }

    @Test void configuredRowIsGrantedPaidWithTheTokenAndJournaled() throws IOException {
        configure(GIFT);
        var player = Game.join("Alex");
        var dragon = open();
        press("Gift");
        assertEquals("Gift", lastChat());
        assertTrue(dragon.hasGrantedWish());
        List<String> lines = Files.readAllLines(journal(dragon));
        // The last five journal lines fix the order of the paid path: the configured row returned,
        // the native cost entered and written, the fee decided, and the handler returned.
        assertEquals(List.of("RETURNED 2 pick=1 test:gift 1", "NOEA_NATIVE_COST_ENTERED", "NOEA_NATIVE_COST_WRITING",
                "NOEA_FEE_DECIDED", "HANDLER_RETURNED"), lines.subList(lines.size() - 5, lines.size()));
        CompoundTag file = saved("playerdata/" + player.m_20148_() + ".dat");
        assertEquals(3, count(file, "minecraft:diamond"));
        assertEquals(0, count(file, "noeabosses:super_shenron_summon"));
        assertEquals(50, file.m_128451_("XpTotal"));
        // A positive respawn time in the deep-space data shows the Super Dragon Balls were put on
        // their timer by the payment.
        assertTrue(saved("data/noeabosses_deep_space.dat").m_128469_("data").m_128454_("SuperDragonBallRespawnAt") > 0);
        // The payment record is kept under "super/" plus the player's UUID and must name this
        // dragon's UUID as its transaction.
        assertEquals(dragon.m_20148_(), saved("data/dmz_realtime_cooldowns.dat").m_128469_("data")
                .m_128469_("BetterDragonBallsPayments").m_128469_("super/" + player.m_20148_()).m_128342_("Transaction"));
        assertEquals(0, intents(player).length);
    }

    /**
     * The server halts as Noea starts the cooldown, or once the fee is booked; after the restart the native cost is
     * completed or the saved fee settled, once, and the reward is not paid again.
     */
    @ParameterizedTest @ValueSource(strings = {"cooldown super", "file noeabosses_deep_space.dat"})
    void haltedPaidWishIsRecoveredOnce(String point) throws IOException {
        configure(GIFT);
        Game.join("Alex");
        // The dragon UUID is kept because the journal is named after it and the entity does not
        // survive the halt.
        var summon = open().m_20148_();
        Game.haltAt(point);
        assertThrows(Game.Halted.class, () -> press("Gift"));
        Game.start(world);
        var player = Game.join("Alex");
        // Twenty ticks after the rejoin give recovery time to finish before the files are read.
        Game.tick(20);
        List<String> lines = Files.readAllLines(Game.worldRoot().resolve("data/better-dragon-balls/transactions/" + summon + ".log"));
        // Exactly one fee decision across both lives shows recovery settled the fee once and did
        // not book it again.
        assertEquals(1, lines.stream().filter("NOEA_FEE_DECIDED"::equals).count());
        // Either ending is accepted because the two halt points leave recovery at different
        // stages.
        assertTrue(List.of("HANDLER_RETURNED", "PLAYER_AND_COOLDOWN_COMMITTED").contains(lines.get(lines.size() - 1)));
        CompoundTag file = saved("playerdata/" + player.m_20148_() + ".dat");
        assertEquals(3, count(file, "minecraft:diamond"));
        assertEquals(0, count(file, "noeabosses:super_shenron_summon"));
        assertEquals(50, file.m_128451_("XpTotal"));
        assertEquals(summon, saved("data/dmz_realtime_cooldowns.dat").m_128469_("data")
                .m_128469_("BetterDragonBallsPayments").m_128469_("super/" + player.m_20148_()).m_128342_("Transaction"));
        assertEquals(0, intents(player).length);
    }

    @Test void refusalsGrantNothing() throws IOException {
        configure(GIFT);
        var player = Game.join("Alex");
        // A fake player owns the second dragon, so the real player is not its summoner.
        var bob = FakePlayerFactory.get(player.m_284548_(), new GameProfile(UUID.randomUUID(), "Bob"));
        var foreign = NoeaBosses.summon(bob, player.m_20185_() - 2, player.m_20186_(), player.m_20189_());
        Game.interact(foreign);
        Game.tick(3);
        // Interacting with another player's dragon opens no menu at all.
        assertTrue(Game.buttons().isEmpty());
        send(new WishNetwork.Request(foreign.m_19879_(), 5));
        assertEquals("This wish menu is no longer available for the active character.", lastChat());
        var dragon = open();
        // A menu request for option 9 and a selection with a random UUID are both sent against the
        // player's own dragon; neither may grant.
        send(new WishNetwork.Request(dragon.m_19879_(), 9));
        send(new WishNetwork.Selection(dragon.m_19879_(), UUID.randomUUID(), "test:gift"));
        var stone = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:cobblestone"));
        // Filling all 36 main inventory slots with full cobblestone stacks leaves no room for the
        // diamonds, so the Gift pick must be refused before anything is paid.
        for (int slot = 0; slot < 36; slot++) player.m_150109_().m_36054_(new ItemStack(stone, 64));
        press("Gift");
        for (var kept : List.of(foreign, dragon)) {
            assertFalse(kept.hasGrantedWish());
            assertFalse(Files.exists(journal(kept)));
        }
        // Potential remains 50, so none of the refused requests raised it.
        assertEquals(50, Rewards.potential(player));
    }
}
