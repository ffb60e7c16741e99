/*
 * Runs configured wishes through dmzultra's crafted Namekian board from summon to delivery.
 * configure writes and reloads the wish file, summonNamekian opens a board, and pick sends the
 * client's choice back. The tests then read the transaction journals, slot claim files and saved
 * data files under the world root. haltWhilePicking stops the game at a named point partway
 * through a grant and starts it again on the same world. That lets the recovery tests check what a
 * restart finishes, what it releases, and that rewards are not given twice.
 */
package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dmzultra.nballs.wish.NballsWishNet;
import com.dmzultra.nballs.wish.NballsWishService;
import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.custom.WishDefinitions;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.CraftedListenerAccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import standin.host.Game;

/** Configured wishes on a crafted Namekian dragon's board (dmzultra 0.7.0): board, choice, slot claims. */
class CraftedWishTest extends GameTest {
    /**
     * One configured wish for the crafted Namekian dragon that gives 3 diamonds and 50 XP. The
     * tests' asserted counts depend on these amounts.
     */
    private static final String GIFT = "{\"id\":\"test:gift\",\"dragon\":\"dmzultra:crafted_namekian\",\"name\":\"Gift\","
            + "\"rewards\":[{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3},{\"type\":\"xp\",\"amount\":50}]}";

    /**
     * The id is replaced first, then the display name. "test:gift" becomes "test:second" and
     * "Gift" becomes "Second", giving a second row with the same rewards.
     */
    private static final String SECOND = GIFT.replace("test:gift", "test:second").replace("Gift", "Second");

    /**
     * Joins the given wish objects into {"wishes":[...]}. With no arguments this gives an empty
     * list. The reload must answer "Wish definitions active." or the test fails here.
     */
    private static void configure(String... wishes) throws IOException {
        WishDefinitions.save(JsonParser.parseString("{\"wishes\":[" + String.join(",", wishes) + "]}").getAsJsonObject());
        assertEquals(List.of("Wish definitions active."), Game.command("/bdb reload"));
    }

    /** The board rows as the client shows them. */
    private static List<String> rows() {
        // The order follows board.rows(), so an index found in this list is also valid on the
        // board, which pick depends on.
        return NballsWishNet.clientBoard.rows().stream().map(row -> Component.m_237115_(row.name()).getString()).toList();
    }

    /** The client picks the named rows of its board, then the game answers. */
    private static void pick(String... names) {
        NballsWishNet.BoardS2C board = NballsWishNet.clientBoard;
        List<NballsWishNet.Pick> picks = new ArrayList<>();
        // A name not on the board makes indexOf return -1, and get then throws
        // IndexOutOfBoundsException. For a repeated name, the first matching row is used.
        for (String name : names) picks.add(new NballsWishNet.Pick(board.rows().get(rows().indexOf(name)).id(), List.of(), ""));
        // The choice carries the board's set and epoch back along with the picks.
        Game.pickCrafted(new NballsWishNet.ChooseC2S(board.set(), board.epoch(), picks, false));
        // Three ticks give the game time to answer before callers read the chat or files.
        Game.tick(3);
    }

    /**
     * Throws if nothing has been said in chat yet, because the index would be -1.
     */
    private static String lastChat() { return Game.chat().get(Game.chat().size() - 1); }

    private static Path transactions() { return Game.worldRoot().resolve("data/better-dragon-balls/transactions"); }

    private static CompoundTag saved(String file) throws IOException {
        return NbtIo.m_128937_(Game.worldRoot().resolve(file).toFile());
    }

    /**
     * Three native rows come first and the configured Gift row is appended after them. The Gift
     * pick and a native pick are granted in the same choice, and chat names them in pick order.
     */
    @Test void configuredRowIsGrantedInItsSlotBesideANativePick() throws IOException {
        configure(GIFT);
        var player = Game.join("Alex");
        UUID set = Game.summonNamekian(3);
        Game.tick(2);
        assertEquals(List.of("wish.dmzultra.nballs.nb_senzu", "wish.dmzultra.nballs.nb_materials",
                "wish.dmzultra.nballs.nb_revive", "Gift"), rows());
        pick("Gift", "wish.dmzultra.nballs.nb_materials");
        List<String> chat = Game.chat();
        assertEquals(List.of("Gift", "wish.dmzultra.nballs.nb_materials"), chat.subList(chat.size() - 2, chat.size()));
        // The claim file's content is the transaction id, which names the journal read next.
        UUID tx = UUID.fromString(Files.readString(transactions().resolve("crafted-slots/" + set + "/0-1.claim")));
        List<String> journal = Files.readAllLines(transactions().resolve(tx + ".log"));
        assertTrue(journal.containsAll(List.of("ULTRA_SLOT_STORE dmzultra_nballs slot=1",
                "ULTRA_SLOT_STORE dmzultra_nballs_wishes slot=1", "ULTRA_CRAFTED_SLOT_SAVED slot=1", "ULTRA_COST_CONFIRMED")));
        // Delivery is the journal's final entry, after the slot stores and cost confirmation.
        assertEquals("ULTRA_CLAIM_DELIVERED", journal.get(journal.size() - 1));
        assertTrue(Files.isRegularFile(transactions().resolve("ultra-completed/" + tx + ".nbt")));
        // Both picks count toward the set's granted wishes, so the count is 2.
        assertEquals(2, saved("data/dmzultra_nballs.dat").m_128469_("data").m_128469_(set.toString()).m_128451_("wishesGranted"));
        // Restarting the game and waiting 40 ticks after login shows that the delivered reward
        // persists. The in-game value matches the saved XpTotal of 250.
        Game.stop();
        Game.start(Game.worldRoot());
        player = Game.join("Alex");
        Game.tick(40);
        assertEquals(3, player.m_150109_().m_8020_(0).m_41613_());
        assertEquals(250, player.f_36079_);
        assertEquals(250, saved("playerdata/" + player.m_20148_() + ".dat").m_128451_("XpTotal"));
    }

    /**
     * A set of one is summoned, and each refused pick must spend nothing.
     */
    @Test void refusedPicksLeaveTheSetUnspent() throws IOException {
        configure(GIFT);
        var player = Game.join("Alex");
        UUID set = Game.summonNamekian(1);
        Game.tick(2);
        pick("wish.dmzultra.nballs.nb_revive");
        assertEquals("That wish is unavailable.", lastChat());
        NballsWishService.Granted unknown = (who, crafted, wish, slot) -> {};
        // An unknown listener for granted Namekian wishes blocks configured wishes. It is removed
        // in finally so that later picks and tests do not see it.
        NballsWishService.onGranted(unknown);
        try {
            pick("Gift");
        } finally {
            CraftedListenerAccess.bdb$listeners().remove(unknown);
        }
        assertEquals("Another mod listens to granted Namekian wishes; configured wishes are unavailable here.", lastChat());
        var stone = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:cobblestone"));
        // All 36 slots are filled with full cobblestone stacks so the 3 diamonds cannot fit.
        for (int slot = 0; slot < 36; slot++) player.m_150109_().m_36054_(new ItemStack(stone, 64));
        pick("Gift");
        assertEquals("Check your inventory space and character stat limits.", lastChat());
        // After three refusals the board still reports 2 left, and no slot claim directory exists
        // for the set.
        assertEquals(2, NballsWishNet.clientBoard.left());
        assertFalse(Files.exists(transactions().resolve("crafted-slots/" + set)));
    }

    /** The server halts at the point while the client picks the named rows; it is started again on the same world. */
    private static void haltWhilePicking(String point, String... names) {
        // The halt point must be set before the pick starts. The pick then ends in Halted, and the
        // world root is kept for the restart.
        Game.haltAt(point);
        assertThrows(Game.Halted.class, () -> pick(names));
        Game.start(Game.worldRoot());
    }

    private static List<String> journal(UUID tx) throws IOException {
        return Files.readAllLines(transactions().resolve(tx + ".log"));
    }

    /**
     * The halt comes while the wishes data file is being written. The journal's last entry is the
     * first data file's store, yet the wishes file already holds the receipt for slot 1. Rejoining
     * finishes the claim. A second restart shows 3 diamonds and 50 XP, not double amounts.
     */
    @Test void checkpointStoppedHalfwayIsRepairedBeforeLevelsLoadAndDeliveredOnce() throws IOException {
        configure(GIFT);
        Game.join("Alex");
        UUID set = Game.summonNamekian(3);
        Game.tick(2);
        haltWhilePicking("file dmzultra_nballs_wishes.dat.tmp", "Gift");
        UUID tx = UUID.fromString(Files.readString(transactions().resolve("crafted-slots/" + set + "/0-1.claim")));
        assertEquals("ULTRA_SLOT_STORE dmzultra_nballs slot=1", journal(tx).get(journal(tx).size() - 1));
        CompoundTag wishes = saved("data/dmzultra_nballs_wishes.dat").m_128469_("data");
        assertEquals("nb_senzu", wishes.m_128469_("receipts").m_128469_(set + "/0/1").m_128461_("wish"));
        var player = Game.join("Alex");
        Game.tick(3);
        assertEquals("ULTRA_CLAIM_DELIVERED", journal(tx).get(journal(tx).size() - 1));
        Game.stop();
        Game.start(Game.worldRoot());
        player = Game.join("Alex");
        Game.tick(3);
        assertEquals(3, player.m_150109_().m_8020_(0).m_41613_());
        assertEquals(50, player.f_36079_);
    }

    /**
     * The first half halts at the second wish's ledger while both slots are claimed. After
     * rejoining, Gift is delivered and only its claim remains, so the unfinished Second claim is
     * released.
     */
    @Test void interruptedClaimsReleaseTheirUnchargedSlots() throws IOException {
        configure(GIFT, SECOND);
        var player = Game.join("Alex");
        UUID set = Game.summonNamekian(3);
        Game.tick(2);
        haltWhilePicking("ledger test:second", "Gift", "Second");
        Path slots = transactions().resolve("crafted-slots/" + set);
        UUID tx = UUID.fromString(Files.readString(slots.resolve("0-1.claim")));
        assertTrue(Files.exists(slots.resolve("0-2.claim")));
        player = Game.join("Alex");
        Game.tick(3);
        assertEquals("ULTRA_CLAIM_DELIVERED", journal(tx).get(journal(tx).size() - 1));
        assertEquals(List.of("0-1.claim"), fileNames(slots));
        assertEquals(3, player.m_150109_().m_8020_(0).m_41613_());

        // The second half halts before Gift's ledger on a new set. The claim is aborted and
        // recorded as cancelled, and no claims remain. The inventory still holds only the 3
        // diamonds from the first half.
        set = Game.summonNamekian(3);
        Game.tick(2);
        haltWhilePicking("ledger test:gift", "Gift");
        slots = transactions().resolve("crafted-slots/" + set);
        tx = UUID.fromString(Files.readString(slots.resolve("0-1.claim")));
        player = Game.join("Alex");
        Game.tick(3);
        assertTrue(journal(tx).get(journal(tx).size() - 1).startsWith("ABORTED_BEFORE_REWARD "));
        assertTrue(Files.isRegularFile(transactions().resolve("ultra-cancelled/" + tx + ".nbt")));
        assertEquals(List.of(), fileNames(slots));
        assertEquals(3, player.m_150109_().m_8020_(0).m_41613_());
    }

    private static List<String> fileNames(Path directory) throws IOException {
        // try-with-resources closes the directory stream. Sorting makes the result independent of
        // the order in which the file system lists the files.
        try (var files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }
}
