package de.sylaria.dmzbetterballs;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Game;

/** Runs each test on a fresh world in the stand-in game, with the mod's mixins applied. */
abstract class GameTest {
    @TempDir Path world;

    @BeforeEach void startGame() { Game.start(world); }

    @AfterEach void stopGame() { Game.stop(); }
}
