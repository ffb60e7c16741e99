package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.sylaria.dmzbetterballs.core.Rewards;

import org.junit.jupiter.api.Test;

import standin.host.Game;

class PotentialPersistenceTest extends GameTest {
    /** DragonMineZ configures potentialunlock with a limit of 10; an earned 175% (level 25) must survive a relog. */
    @Test void earnedPotentialLimitSurvivesLogin() {
        Rewards.raisePotential(Rewards.stats(Game.join("Alex")).getSkills(), 175);
        Game.logout();
        var skill = Rewards.stats(Game.join("Alex")).getSkills().getSkill("potentialunlock");
        assertEquals(25, skill.getMaxLevel());
        assertEquals(175, Rewards.potential(Game.player()));
    }
}
