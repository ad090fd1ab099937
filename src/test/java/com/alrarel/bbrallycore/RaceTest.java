/*
 * Plays races in the Robolectric game through the Game helper, holding on-screen buttons with
 * finger ids, stepping frames and reading the car's 4x4 transform. Elements 12 to 14 are the
 * position, 5 is the y of the up axis, and 8 and 10 are the x and z of the forward axis. It covers
 * driving, steering, the handbrake, reversing, flipping, laps and the race end, the ghost, texture
 * upload on a new GL context, and the settings' effects.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;
import android.os.SystemClock;

import com.alrarel.stubs.StubGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {
	static void assertOnTheRoad(Car car) {
		// Height between 0.6 and 1.3 with the up axis's y above 0.9 means the car rests upright
		// near the road, not airborne, sunk or tipped.
		assertTrue("height " + car.transform[13], car.transform[13] > 0.6f && car.transform[13] < 1.3f);
		assertTrue("up " + car.transform[5], car.transform[5] > 0.9f);
	}

	/** The car's heading in degrees; turning left raises it. */
	static double heading(Car car) {
		// atan2 of the forward axis's x over its z.
		return Math.toDegrees(Math.atan2(car.transform[8], car.transform[10]));
	}

	@Test
	public void theCarDrivesTurnsBrakesAndReverses() {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		game.startRace(r.easy);
		Car car = r.car;
		// Sixty frames with nothing pressed let the car settle; then each wheel's extension lies
		// between 0.2 and 0.8 and the first vertex's y is near 0.
		game.frames(60);
		assertOnTheRoad(car);
		for (SpringWheel wheel : car.wheels)
			assertTrue(wheel.mHasExten && wheel.mExten > 0.2f && wheel.mExten < 0.8f);
		assertEquals(0.0f, car.vertices[1], 0.01f);

		float[] start = car.transform.clone();
		game.hold(r.up, 1, true);
		game.frames(90);
		// Distance along the starting forward axis: the displacement dotted with (start[8],
		// start[10]).
		float ahead = (car.transform[12] - start[12]) * start[8] + (car.transform[14] - start[14]) * start[10];
		assertTrue("ahead " + ahead, ahead > 10.0f);
		assertTrue(car.gear >= 2 && car.engineRpm > 2000.0f);
		assertOnTheRoad(car);

		double before = heading(car);
		game.hold(r.steerLeft, 2, true);
		// Twenty frames of steering, then thirty more with the throttle still held before the
		// heading is read.
		game.frames(20);
		game.hold(r.steerLeft, 2, false);
		game.frames(30);
		double left = heading(car);
		assertTrue("left " + before + " to " + left, left > before + 20.0);
		game.hold(r.steerRight, 2, true);
		game.frames(20);
		game.hold(r.steerRight, 2, false);
		assertTrue("right from " + left + " to " + heading(car), heading(car) < left - 20.0);
		assertOnTheRoad(car);

		// With the handbrake on finger 4, wheels 2 and 3 skip their update, so wheel 2's roll
		// angle stays put while wheel 0 keeps rolling.
		game.hold(r.handbrake, 4, true);
		float locked = car.wheels[2].mRollAngle, rolling = car.wheels[0].mRollAngle;
		game.frames(5);
		assertTrue(car.wheels[2].mSkipUpdate && car.wheels[3].mSkipUpdate);
		assertEquals(locked, car.wheels[2].mRollAngle, 0.0f);
		assertTrue(rolling != car.wheels[0].mRollAngle);
		game.hold(r.handbrake, 4, false);

		game.hold(r.up, 1, false);
		game.hold(r.down, 1, true);
		// Braking goes on until the forward speed drops to 0 or 150 frames pass; then the car
		// reverses, and 60 frames later it is in gear -1 moving backward.
		for (int i = 0; i < 150 && car.forwardSpeed > 0.0f; ++i)
			game.frames(1);
		assertTrue(car.reversing);
		game.frames(60);
		assertEquals(-1, car.gear);
		assertTrue(car.forwardSpeed < -0.05f);
		assertOnTheRoad(car);
	}

	@Test
	public void flipRightsACarOnItsRoofOrOnItsSide() {
		Game game = new Game();
		game.startRace(game.renderer.easy);
		Car car = game.renderer.car;
		for (float roll : new float[] { 180.0f, 90.0f }) {
			// Rolls the car 180 degrees about z onto its roof, then 90 onto its side; applyPose
			// follows the direct edit of the transform, and 60 frames let it come to rest.
			Matrix.rotateM(car.transform, 0, roll, 0.0f, 0.0f, 1.0f);
			car.applyPose();
			game.frames(60);
			assertTrue("roll " + roll + ", up " + car.transform[5], car.transform[5] < 0.3f);
			game.hold(game.renderer.flip, 3, true);
			// Flip stays held until the up axis's y passes 0.6 or 200 frames pass, then 90 frames
			// let the car settle.
			for (int i = 0; i < 200 && car.transform[5] < 0.6f; ++i)
				game.frames(1);
			game.hold(game.renderer.flip, 3, false);
			game.frames(90);
			assertOnTheRoad(car);
		}
	}

	@Test
	public void lapsCountInOrderAndTheRaceEndsWithItsTimes() {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		game.startRace(r.easy);
		// Reaching waypoint 2 before 1 leaves the index at 0, so waypoints count only in order; 1
		// to 7 and then 0 close the lap.
		game.reach(2);
		assertEquals(0, r.track.currentWaypointIndex);
		for (int i = 1; i < 8; ++i)
			game.reach(i);
		assertEquals(1, r.lap);
		Game.RecordingFont font = game.recordTexts();
		game.reach(0);
		assertEquals(2, r.lap);
		assertTrue(font.texts.contains("LAP 2 OF 3"));
		// Every character drawn must have a glyph in the font.
		for (String text : font.texts)
			for (char c : text.toCharArray())
				assertNotNull(text, font.glyphs[c]);
		assertEquals(r.lapTime, r.bestLap);
		assertTrue(r.lapTime > 0);

		// With a last table entry of 0 no time can beat it, so the race ends on the score tables
		// instead of name entry.
		r.track.scoreValues[4] = r.track.altScoreValues[4] = 0;
		int before = r.lapTime;
		game.finishRace();
		assertEquals(RallyRenderer.HIGH_SCORES, r.screen);
		assertTrue(r.raceTime > before && r.bestLap <= before);
		// Three laps, so the race time is at least three best laps.
		assertTrue(r.raceTime >= 3 * r.bestLap);
	}

	@Test
	public void theBestLapBecomesTheGhostSavedAndReplayed() {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		game.startRace(r.easy);
		// Before any lap the oval's starting ghost holds 2460 steps of 16 floats, one 4x4
		// transform each.
		assertEquals(2460 * 16, r.ghostLength);
		for (int i = 1; i <= 8; ++i)
			game.reach(i % 8);
		// A lap made of jumps between waypoints takes few frames, so the new ghost has fewer than
		// 100 steps.
		int steps = r.ghostLength / 16;
		assertTrue(steps > 0 && steps < 100);
		float[] ghost = java.util.Arrays.copyOf(r.ghostPlayback, r.ghostLength);

		// The playback buffer is cleared, so loadGhost on a new Track aimed at the same renderer
		// has to refill it from the saved file.
		java.util.Arrays.fill(r.ghostPlayback, 0.0f);
		Track saved = new Track("tracks/oval");
		saved.game = r;
		assertTrue(saved.loadGhost());
		assertArrayEquals(ghost, java.util.Arrays.copyOf(r.ghostPlayback, r.ghostLength), 0.0f);

		game.frames(1);
		// After one frame the ghost shows step lapSteps - 1, whose 16 floats are compared with its
		// transform.
		int frame = r.lapSteps - 1;
		assertArrayEquals(java.util.Arrays.copyOfRange(ghost, frame * 16, frame * 16 + 16), r.ghost.transform, 0.0f);
	}

	@Test
	public void aNewGlContextUploadsTheArtAgain() {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		game.startRace(r.easy);
		Texture[] art = { r.texture("dash/speedo_texture.dat"), r.font.glyphs['L'], r.hiliteFont.glyphs['B'],
				Mesh.findTexture(r.track.textures, "tracks/oval/road_texture.dat"), r.tracks[0].photoTexture };
		StubGL fresh = new StubGL();
		// A new context resets every texture id to -1; two frames of the race then give each id
		// again except the photo's.
		r.onSurfaceCreated(fresh.gl, null);
		for (Texture t : art)
			assertEquals(-1, t.textureId[0]);
		r.onSurfaceChanged(fresh.gl, 800, 480);
		r.onDrawFrame(fresh.gl);
		r.onDrawFrame(fresh.gl);
		for (int i = 0; i < art.length - 1; ++i) // the race draws all but the photo
			assertTrue(art[i].textureId[0] != -1);
	}

	@Test
	public void theSettingsChangeWhatIsDrawnAndTheGravity() {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		game.startRace(r.easy);
		// Right Reversed puts steering on the right half and down above up; 1st Person puts the
		// eye within 1 unit of the car; unlimited frames don't advance the uptime clock; wireframe
		// on adds over ten glDrawElements(1) calls a frame.
		r.applySettings("Right Reversed", "1st Person", "unlimited", "Moon", "on");
		assertTrue(r.steerLeft.mLeft > r.width / 2 && r.up.mLeft < r.width / 2);
		assertTrue(r.down.mTop < r.up.mTop);
		int lines = game.stub.count("glDrawElements(1)");
		long time = SystemClock.uptimeMillis();
		game.frames(1);
		assertEquals(time, SystemClock.uptimeMillis());
		assertTrue(game.stub.count("glDrawElements(1)") > lines + 10);
		float[] seat = r.car.transform;
		assertTrue(Math.hypot(r.eye[0] - seat[12], r.eye[2] - seat[14]) < 1.0f);

		r.applySettings("Left", "3rd Person", "limited", "Earth", "off");
		assertTrue(r.steerLeft.mLeft < r.width / 2 && r.up.mTop < r.down.mTop);
		lines = game.stub.count("glDrawElements(1)");
		game.frames(1);
		// With the limited rate a frame advances the clock by at least 33 ms.
		assertTrue(SystemClock.uptimeMillis() >= time + 33);
		assertEquals(lines, game.stub.count("glDrawElements(1)"));
		assertTrue(Math.hypot(r.eye[0] - seat[12], r.eye[2] - seat[14]) > 7.0f);

		float[] fall = new float[2];
		// Each pass drops the car from height 30 and takes the vertical speed gained over 10
		// frames after the first 3; Earth's gain is 6 times the Moon's.
		for (int i = 0; i < 2; ++i) {
			r.applySettings("Left", "3rd Person", "limited", i == 0 ? "Earth" : "Moon", "off");
			r.car.setPosition(0.0f, 30.0f, 0.0f);
			game.frames(3);
			fall[i] = r.car.linearVelocity[1];
			game.frames(10);
			fall[i] -= r.car.linearVelocity[1];
		}
		assertEquals(6.0f, fall[0] / fall[1], 0.01f);
	}
}
