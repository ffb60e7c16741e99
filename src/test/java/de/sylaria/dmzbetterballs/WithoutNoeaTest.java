package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.sylaria.dmzbetterballs.core.Rewards;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import standin.host.Console;
import standin.host.Game;

/** Runs in its own JVM with every companion mod but noeabosses installed (see pom.xml). */
@Tag("without-noea")
class WithoutNoeaTest extends GameTest {
    /** A world wish file still holding a Noea wish loads without it; a skill only Noea defines is not listed. */
    @Test void noeaWishesAndSkillsAreHidden() throws Exception {
        Files.writeString(world.resolve("dragonminez/wishes/shenron.json"), "[{\"type\":\"command\",\"name\":\"Ki Refill\","
                + "\"description\":\"\",\"commands\":[\"dmz restore %player%\"]},{\"type\":\"noeabosses:release\","
                + "\"name\":\"wish.noeabosses.release.name\",\"description\":\"\"}]");
        Game.stop();
        Game.start(world);
        var player = Game.join("Alex");
        Game.interact(WishGrantTest.summon("shenron"));
        Game.tick(3);
        assertEquals(List.of("[ ] Ki Refill", "[ ] Become Good", "[ ] Become Neutral", "[ ] Become Evil", "Grant (0/1)"),
                Game.buttons().stream().map(b -> b.m_6035_().getString()).toList());
        Rewards.stats(player).getSkills().registerDefaultSkill("ultrainstinct", 5);
        Rewards.sync(player);
        Game.tick(1);
        Console.handle("skills");
        var skills = Game.buttons().stream().map(b -> b.m_6035_().getString()).toList();
        assertTrue(skills.contains("kicontrol 0/10"), skills.toString());
        assertTrue(skills.stream().noneMatch(s -> s.startsWith("ultrainstinct")), skills.toString());
    }
}
