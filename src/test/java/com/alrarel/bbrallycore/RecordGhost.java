package com.alrarel.bbrallycore;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: makes a track's starting ghost with the game's own ghost recording of a lap driven
 * by the autopilot. mvn test -Dtest=RecordGhost -Dtrack=oval
 */
@RunWith(RobolectricTestRunner.class)
public class RecordGhost {
	@Test
	public void record() throws Exception {
		String name = System.getProperty("track", "oval");
		Game game = new Game();
		game.tap(game.renderer.play);
		game.tap(game.renderer.easy);
		while (!game.renderer.tracks[game.renderer.trackIndex].trackName.equals(name))
			game.tap(game.renderer.right);
		game.tap(game.renderer.select);
		while (game.renderer.ghostLength == 0 || game.renderer.lap == 1)
			game.autopilot(10);
		File ghost = game.activity.getFileStreamPath(name + "__ghost.dat");
		assertTrue(ghost.exists());
		Files.copy(ghost.toPath(), new File("src/main/assets/tracks/" + name + "/starting_ghost.dat").toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("ghost of " + game.renderer.ghostLength / 16 + " steps");
	}
}
