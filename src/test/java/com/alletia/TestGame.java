package com.alletia;

import java.nio.file.Path;

import net.fabricmc.loader.impl.game.StandInGame;

/** The one game all tests share: booted by the start's Java boot on first use, in target/test-run. */
public final class TestGame {

    private TestGame() {
    }

    public static StandInGame game() {
        return StandInGame.start(Path.of("target", "test-run"));
    }
}
