package de.sylaria.dmzbetterballs;

import static de.sylaria.dmzbetterballs.WishGrantTest.configure;
import static de.sylaria.dmzbetterballs.WishGrantTest.confirm;
import static de.sylaria.dmzbetterballs.WishGrantTest.journal;
import static de.sylaria.dmzbetterballs.WishGrantTest.summon;
import static de.sylaria.dmzbetterballs.WishGrantTest.wish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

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

    /** Halted after the diamonds were saved to playerdata but not to level.dat; the next login finishes the wish once. */
    @Test void loginFinishesAWishHaltedWhileSaved() throws IOException {
        configure(GIFT);
        Game.join("Alex");
        var dragon = summon("porunga");
        Game.interact(dragon);
        Game.tick(3);
        Game.haltAt("item minecraft:diamond", "playerdata Alex");
        assertThrows(Game.Halted.class, () -> confirm("Gift"));
        Game.start(world);
        var player = Game.join("Alex");
        assertEquals("PLAYER_AND_COOLDOWN_COMMITTED", lastRecord(dragon));
        List<Number> once = List.of(3, 100, 1000.0);
        assertEquals(once, gift(player.m_20240_(new CompoundTag())));
        assertEquals(once, gift(NbtIo.m_128937_(world.resolve("playerdata/" + player.m_20148_() + ".dat").toFile())));
        assertEquals(once, gift(NbtIo.m_128937_(world.resolve("level.dat").toFile()).m_128469_("Data").m_128469_("Player")));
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
}
