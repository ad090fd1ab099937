/*
 * Walks the renderer's screens: title, difficulty, track select, loading and race; the confirm
 * dialogs behind back and the flag; credits and both score tables; and a record time named with
 * the on-screen keys and read back from storage. Text checks use the RecordingFont, which keeps
 * each string drawn.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void fromTheTitleThroughTrackSelectIntoARace() {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		Game.RecordingFont font = game.recordTexts();
		game.tap(r.play);
		assertEquals(RallyRenderer.DIFFICULTY, r.screen);
		game.tap(r.pro);
		assertEquals(RallyRenderer.TRACK_SELECT, r.screen);
		// Pro sets drive type 1, which the car carries once the race starts.
		assertEquals(1, r.config.driveType);
		// The last text drawn is the shown track's name.
		assertEquals("OVAL", font.texts.get(font.texts.size() - 1));
		game.tap(r.right);
		assertEquals("RING", font.texts.get(font.texts.size() - 1));
		game.tap(r.right);
		game.tap(r.left);
		// Right, right, left ends on index 1.
		assertEquals(1, r.trackIndex);

		// Pressing and releasing select without drawing means the next frame shows LOADING; idle
		// then runs the loading and the race starts.
		game.hold(r.select, 0, true);
		game.hold(r.select, 0, false);
		r.onDrawFrame(game.stub.gl);
		assertEquals(RallyRenderer.LOADING, r.screen);
		Game.idle();
		assertTrue(r.loadingDots[0].startsWith("LOADING"));
		assertEquals(RallyRenderer.RACE, r.screen);
		assertTrue(r.tracks[1].loaded);
		assertEquals(1, r.car.driveType);
	}

	@Test
	public void backAndFlagAskBeforeLeaving() {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		r.onBack();
		assertEquals(RallyRenderer.CONFIRM_EXIT, r.screen);
		// No on the exit dialog returns to the title.
		game.tap(r.no);
		assertEquals(RallyRenderer.TITLE, r.screen);

		game.startRace(r.easy);
		game.tap(r.flag);
		assertEquals(RallyRenderer.CONFIRM_QUIT, r.screen);
		game.tap(r.no);
		assertEquals(RallyRenderer.RACE, r.screen);
		r.onBack();
		// Yes on the quit dialog returns to the title and unloads track 0.
		game.tap(r.yes);
		assertEquals(RallyRenderer.TITLE, r.screen);
		assertFalse(r.tracks[0].loaded);

		r.onBack();
		// Yes on the exit dialog finishes the activity.
		game.tap(r.yes);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void creditsAndBothScoreTables() {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		Game.RecordingFont font = game.recordTexts();
		game.tap(r.credits);
		assertEquals(RallyRenderer.CREDITS, r.screen);
		assertTrue(font.texts.contains("GAME: ALRAREL"));
		// A touch anywhere, here at (10, 10), leaves the credits.
		game.renderer.onTouch(0, 10, 10, true);
		game.renderer.onTouch(0, 10, 10, false);
		game.frames(1);
		assertEquals(RallyRenderer.TITLE, r.screen);

		game.tap(r.highScores);
		// Both tables are drawn, A to E, with lap times and race times.
		assertTrue(font.texts.contains("A 0:25.00") && font.texts.contains("E 0:29.00"));
		assertTrue(font.texts.contains("A 1:15.00") && font.texts.contains("E 1:19.00"));
		r.onBack();
		assertEquals(RallyRenderer.TITLE, r.screen);
	}

	@Test
	public void aRecordTimeIsNamedSavedAndReadBack() {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		game.startRace(r.nuts);
		game.finishRace();
		assertEquals(RallyRenderer.NAME_ENTRY, r.screen);
		game.tap(r.keys[35]);
		game.tap(r.keys[7]);
		// Key 36 removes key 7's letter, leaving key 35's and key 10's as ZA; key 37 ends entry.
		game.tap(r.keys[36]);
		game.tap(r.keys[10]);
		assertEquals("ZA", r.initials);
		game.tap(r.keys[37]);
		assertEquals(RallyRenderer.HIGH_SCORES, r.screen);

		// A new Track reads the saved file: ZA heads both tables, the previous top moves down and
		// 2800 stays last.
		Track saved = new Track("tracks/oval");
		assertTrue(saved.loadHighScores(game.activity));
		assertEquals("ZA", saved.scoreNames[0]);
		assertEquals(r.bestLap, saved.scoreValues[0]);
		assertEquals("A", saved.scoreNames[1]);
		assertEquals(2500, saved.scoreValues[1]);
		assertEquals(2800, saved.scoreValues[4]);
		assertEquals("ZA", saved.altScoreNames[0]);
		assertEquals(r.raceTime, saved.altScoreValues[0]);
		assertEquals(r.bestLap, saved.topScore);

		// 2900 is slower than the last entry 2800, so the table keeps 2800; formatTime reads
		// hundredths, so 6205 is 1:02.05.
		r.insertScore(saved.scoreValues, saved.scoreNames, 2900);
		assertEquals(2800, saved.scoreValues[4]);
		assertEquals("1:02.05", RallyRenderer.formatTime(6205));
	}
}
