/*
 * Drives the /bdb operator commands through Game.command with a player online, and after each
 * change checks three things: the reply text, the wish file WISHES on disk, and the dragon
 * catalogs in DragonWishRegistry. bdb sends a command and returns every reply line, and last keeps
 * only the final line. catalog runs one tick, asserts that the client's name list equals the
 * server's, and then returns the server's list. Under these tests shenron starts with seven
 * entries, so configured shenron wishes appear from index 7 on. The tests cover placement and
 * order, edits, reward and requirement slots, validate and reload, rejected input, and lists that
 * must survive reloads and a restart.
 */
package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.TPSWish;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Game;

class WishCommandsTest extends GameTest {
    /**
     * A successful change ends with this reply; tests compare it either to the final line or to
     * the whole reply list.
     */
    static final String ACTIVE = "Wish definitions active.";
    /**
     * A shenron wish paying three diamonds; tests make variants by string replacement, for example
     * adding "order":5 before the last brace, setting the amount to 0, or turning it into bdb:gems
     * on porunga.
     */
    static final String DIAMONDS = "{\"id\":\"bdb:diamonds\",\"dragon\":\"shenron\",\"name\":\"Diamonds\","
            + "\"rewards\":[{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3}]}";

    /**
     * Each test runs its commands with this player online.
     */
    @BeforeEach void join() { Game.join("Alex"); }

    static List<String> bdb(String args) { return Game.command("/bdb " + args); }

    /**
     * Takes the last element, so an empty reply list throws IndexOutOfBoundsException and fails
     * the test.
     */
    static String last(String args) {
        List<String> said = bdb(args);
        return said.get(said.size() - 1);
    }

    /**
     * Maps one dragon's catalog to its wish names in catalog order; a dragon missing from the map
     * yields null and a NullPointerException.
     */
    static List<String> names(Map<String, List<Wish>> catalogs, String dragon) {
        return catalogs.get(dragon).stream().map(Wish::getName).toList();
    }

    /** The server catalog, checked against the client's copy once the resync has arrived. */
    static List<String> catalog(String dragon) {
        // One tick gives the resync time to reach the client before the two copies are compared.
        Game.tick();
        List<String> server = names(DragonWishRegistry.getServerWishes(), dragon);
        assertEquals(server, names(DragonWishRegistry.getClientWishes(), dragon));
        return server;
    }

    @Test void helpDragonsAndDragonInfo() {
        assertTrue(last("help").startsWith("/bdb dragons | dragon-info | reset-dragon | list"));
        assertEquals("dmzultra:crafted_namekian, dmzultra:space_super_shenron, noeabosses:super_shenron, porunga, shenron, super_shenron",
                last("dragons"));
        // Native wishes appear under their translation keys, such as porunga's 15 million training
        // point wish.
        assertTrue(last("dragon-info porunga").startsWith("porunga: wish.dmzbetterdragonballs.tp15000000.name, wish.porunga.jump.name"));
        bdb("put {\"id\":\"bdb:vet\",\"dragon\":\"noeabosses:super_shenron\",\"name\":\"V\",\"enabled\":false}");
        bdb("put {\"id\":\"bdb:ki\",\"dragon\":\"noeabosses:super_shenron\",\"name\":\"K\",\"rewards\":[{\"type\":\"ki\",\"amount\":50}]}");
        // A dragon that keeps its own menu lists its configured ids in put order, and disabled
        // entries are tagged "(disabled)".
        assertEquals("noeabosses:super_shenron (native menu). Configured entries: [bdb:vet (disabled), bdb:ki]",
                last("dragon-info noeabosses:super_shenron"));
    }

    /** put and order place a wish among the dragon's configured ones, replaces takes a native slot, the rest go before the potential wish. */
    @Test void putPlacesWishesByOrderAndReplaces() throws IOException {
        // The put reply is exactly one line, ACTIVE; "order":5 is spliced into the JSON just
        // before the closing brace.
        assertEquals(List.of(ACTIVE), bdb("put " + DIAMONDS.replace("}]}", "}],\"order\":5}")));
        assertEquals(ACTIVE, last("put {\"id\":\"bdb:first\",\"dragon\":\"shenron\",\"name\":\"First\",\"rewards\":[{\"type\":\"xp\",\"amount\":5}]}"));
        // bdb:first has no order, yet it sorts ahead of order 5, so indexes 7 and 8 read First,
        // Diamonds; "order bdb:diamonds 0" then swaps them.
        assertEquals(List.of("First", "Diamonds"), catalog("shenron").subList(7, 9));
        assertEquals(ACTIVE, last("order bdb:diamonds 0"));
        assertEquals(List.of("Diamonds", "First"), catalog("shenron").subList(7, 9));
        // replaces names a native wish key, so 20M takes that slot at index 0 and the native entry
        // is gone.
        bdb("put {\"id\":\"bdb:tp\",\"dragon\":\"porunga\",\"name\":\"20M\",\"replaces\":\"wish.dmzbetterdragonballs.tp15000000.name\","
                + "\"rewards\":[{\"type\":\"tp\",\"amount\":20000000}]}");
        bdb("put {\"id\":\"bdb:ss\",\"dragon\":\"super_shenron\",\"name\":\"SS\",\"rewards\":[{\"type\":\"xp_levels\",\"amount\":5}]}");
        assertEquals(List.of("20M", "wish.porunga.jump.name"), catalog("porunga").subList(0, 2));
        // A plain super_shenron wish lands at index 6, directly before the potential wish, which
        // stays last.
        assertEquals(List.of("SS", "wish.dmzbetterdragonballs.potential.name"), catalog("super_shenron").subList(6, 8));
        assertEquals("bdb:diamonds, bdb:first, bdb:tp, bdb:ss", last("list"));
        // The saved file is formatted with a space after each colon, so the check matches "\"id\":
        // \"bdb:tp\"".
        assertTrue(Files.readString(WISHES).contains("\"id\": \"bdb:tp\""));
    }

    @Test void editAndRemoveAnEntry() throws IOException {
        bdb("put " + DIAMONDS);
        assertEquals(ACTIVE, last("rename bdb:diamonds Shiny Diamonds"));
        assertEquals(ACTIVE, last("description bdb:diamonds Three of them."));
        // info returns compact JSON, with the description placed after the rewards.
        assertTrue(last("info bdb:diamonds").contains("\"name\":\"Shiny Diamonds\",\"rewards\":[{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3}],\"description\":\"Three of them.\""));
        assertEquals("Shiny Diamonds", catalog("shenron").get(7));
        assertEquals(ACTIVE, last("disable bdb:diamonds"));
        // Disabling drops the entry from the catalog (8 to 7) but keeps it in the file until
        // remove.
        assertEquals(7, catalog("shenron").size());
        assertEquals(ACTIVE, last("enable bdb:diamonds"));
        assertEquals(8, catalog("shenron").size());
        // remove only acts with the trailing confirm; without it the command fails, as
        // mistakesChangeNothing checks.
        assertEquals(ACTIVE, last("remove bdb:diamonds confirm"));
        assertEquals(7, catalog("shenron").size());
        assertEquals("", last("list"));
        assertFalse(Files.readString(WISHES).contains("bdb:diamonds"));
    }

    @Test void rewardsAndRequirementsBySlot() throws IOException {
        bdb("put " + DIAMONDS);
        // Slots count from 1: after the add, the xp reward sits at slot 2, so editing slot 2 and
        // removing slot 1 leaves only xp 60.
        assertEquals(ACTIVE, last("reward-add bdb:diamonds {\"type\":\"xp\",\"amount\":50}"));
        assertEquals(ACTIVE, last("reward-edit bdb:diamonds 2 {\"type\":\"xp\",\"amount\":60}"));
        assertEquals(ACTIVE, last("reward-remove bdb:diamonds 1"));
        assertEquals("[{\"type\":\"xp\",\"amount\":60}]", last("reward-list bdb:diamonds"));
        assertEquals(ACTIVE, last("requirement-add bdb:diamonds {\"type\":\"rpg_level\",\"level\":10}"));
        assertEquals(ACTIVE, last("requirement-edit bdb:diamonds 1 {\"type\":\"rpg_level\",\"level\":12}"));
        assertEquals("[{\"type\":\"rpg_level\",\"level\":12}]", last("requirement-list bdb:diamonds"));
        assertTrue(Files.readString(WISHES).contains("\"level\": 12"));
        assertEquals(ACTIVE, last("requirement-remove bdb:diamonds 1"));
        assertEquals("[]", last("requirement-list bdb:diamonds"));
    }

    /** A hand-edited file is checked by validate and taken in by reload; reset-dragon drops one dragon's entries. */
    @Test void validateReloadAndResetDragon() throws IOException {
        // An amount of 0 breaks the range 1 to 2147483647; reload reports the same failure and
        // leaves the catalog unchanged.
        Files.writeString(WISHES, "{\"wishes\":[" + DIAMONDS.replace("3}", "0}") + "]}");
        assertEquals("[failure] Wish configuration: Wish bdb:diamonds: reward 1: \"amount\" must be a whole number from 1 to 2147483647",
                last("validate"));
        assertTrue(last("reload").startsWith("[failure] Wish configuration: "));
        Files.writeString(WISHES, "{\"wishes\":[" + DIAMONDS + "," + DIAMONDS.replace("diamonds", "gems").replace("shenron", "porunga") + "]}");
        assertEquals("Wish definitions are valid.", last("validate"));
        // validate only checks the file, so shenron keeps 7 entries until reload applies it.
        assertEquals(7, catalog("shenron").size());
        assertEquals(ACTIVE, last("reload"));
        assertEquals("Diamonds", catalog("shenron").get(7));
        // Only shenron's entries go; bdb:gems on porunga stays, and a second reset reports that
        // there is nothing left.
        assertEquals(ACTIVE, last("reset-dragon shenron confirm"));
        assertEquals(7, catalog("shenron").size());
        assertEquals("bdb:gems", last("list"));
        assertEquals("No configured wishes for shenron", last("reset-dragon shenron confirm"));
    }

    /** Every mistake is reported and leaves the file, and the catalog, as they were. */
    @Test void mistakesChangeNothing() throws IOException {
        bdb("put " + DIAMONDS);
        String file = Files.readString(WISHES);
        List<String> shenron = catalog("shenron");
        // Truncated JSON, an unknown reward type, an unknown id and a slot past the end are each
        // reported as a failure.
        assertTrue(last("put {\"id\":\"bdb:x\",").startsWith("[failure] Wish configuration: "));
        assertEquals("[failure] Wish configuration: Wish bdb:x: reward 1: unknown reward type \"gold\"",
                last("put {\"id\":\"bdb:x\",\"dragon\":\"shenron\",\"name\":\"X\",\"rewards\":[{\"type\":\"gold\"}]}"));
        assertEquals("[failure] Wish configuration: Unknown wish bdb:nope", last("rename bdb:nope Nope"));
        assertEquals("[failure] Wish configuration: No entry at this position", last("reward-edit bdb:diamonds 2 {\"type\":\"xp\",\"amount\":1}"));
        assertEquals("[failure] Wish configuration: No entry at this position", last("requirement-remove bdb:diamonds 1"));
        // Both destructive commands refuse to run without confirm.
        assertTrue(last("remove bdb:diamonds").startsWith("[failure] "));
        assertTrue(last("reset-dragon shenron").startsWith("[failure] "));
        // The file text and the catalog must equal the snapshots taken before the mistakes.
        assertEquals(file, Files.readString(WISHES));
        assertEquals(shenron, catalog("shenron"));
    }

    /** The improved lists, with the configured wish, hold after every registry reload and setServerWishes; applying again changes nothing. */
    @Test void improvedListsSurviveEveryReload() {
        bdb("put " + DIAMONDS);
        Map<String, List<String>> first = Map.of("shenron", catalog("shenron"), "porunga", catalog("porunga"),
                "super_shenron", catalog("super_shenron"));
        assertEquals("Diamonds", first.get("shenron").get(7));
        // The improved lists pay 15 million training points on porunga and 30 million on
        // super_shenron.
        assertEquals(15_000_000, tp("porunga"));
        assertEquals(30_000_000, tp("super_shenron"));
        assertEquals("wish.dmzbetterdragonballs.potential.name", first.get("super_shenron").get(first.get("super_shenron").size() - 1));
        for (var list : first.values()) assertTrue(list.containsAll(List.of("wish.dmzbetterdragonballs.alignment.good.name",
                "wish.dmzbetterdragonballs.alignment.neutral.name", "wish.dmzbetterdragonballs.alignment.evil.name")));
        // Two reloads in a row show that applying the lists again adds no duplicates; the restart
        // on the same world covers loading from disk.
        bdb("reload");
        bdb("reload");
        Game.stop();
        Game.start(world);
        Game.join("Alex");
        for (var dragon : first.keySet()) assertEquals(first.get(dragon), catalog(dragon));
    }

    /**
     * Returns the amount of the first TPSWish in a dragon's server catalog; orElseThrow fails the
     * test if there is none.
     */
    static int tp(String dragon) {
        return DragonWishRegistry.getServerWishes().get(dragon).stream()
                .filter(w -> w instanceof TPSWish).mapToInt(w -> ((TPSWish) w).getAmount()).findFirst().orElseThrow();
    }
}
