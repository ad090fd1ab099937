package com.alrarel.bbrallycore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrarel.bbrallypro.BBRallyProActivity;
import com.alrarel.stubs.StubGL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: starts the launcher, lets loading finish (the loaders run on the calling thread),
 * and drives the renderer with the GL10 stand-in as the GL thread would.
 */
public class Game {
	public final StubGL stub = new StubGL();
	public final ActivityController<BBRallyProActivity> controller;
	public final BBRallyProActivity activity;
	public final RallyRenderer renderer;

	public Game() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildActivity(BBRallyProActivity.class).setup();
		idle();
		activity = controller.get();
		renderer = activity.renderer;
		renderer.onSurfaceCreated(stub.gl, null);
		renderer.onSurfaceChanged(stub.gl, 800, 480);
		frames(1);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void frames(int n) {
		for (int i = 0; i < n; ++i) {
			renderer.onDrawFrame(stub.gl);
			idle();
		}
	}

	/** Presses a button with finger 0, lets go, and draws two frames: the release's and the next. */
	public void tap(Button2 b) {
		float x = (b.mLeft + b.mRight) / 2f, y = (b.mTop + b.mBottom) / 2f;
		renderer.onTouch(0, x, y, true);
		renderer.onTouch(0, x, y, false);
		frames(2);
	}

	public void hold(Button2 b, int pointerId, boolean down) {
		renderer.onTouch(pointerId, (b.mLeft + b.mRight) / 2f, (b.mTop + b.mBottom) / 2f, down);
	}

	/** From the title through the difficulty and the first track into a race. */
	public void startRace(Button2 difficulty) {
		tap(renderer.play);
		tap(difficulty);
		tap(renderer.select);
		frames(1);
	}

	/**
	 * Drives for the given frames with the throttle held, steering toward the next waypoint.
	 */
	public void autopilot(int n) {
		hold(renderer.up, 1, true);
		for (int i = 0; i < n && renderer.screen == RallyRenderer.RACE; ++i) {
			Track t = renderer.track;
			float[] target = t.waypoints.triggers[(t.currentWaypointIndex + 1) % t.waypoints.triggers.length].position;
			float[] m = renderer.car.transform;
			float side = (target[0] - m[12]) * m[10] - (target[2] - m[14]) * m[8];
			hold(renderer.steerLeft, 2, side > 2);
			hold(renderer.steerRight, 3, side < -2);
			frames(1);
		}
		hold(renderer.up, 1, false);
	}

	/** Puts the car on a waypoint and draws a frame, as if it had driven there. */
	public void reach(int waypoint) {
		float[] p = renderer.track.waypoints.triggers[waypoint].position;
		renderer.car.setPosition(p[0], p[1] + 1.0f, p[2]);
		frames(1);
	}

	/** Drives the rest of the race by reaching the waypoints in order. */
	public void finishRace() {
		while (renderer.screen == RallyRenderer.RACE)
			reach((renderer.track.currentWaypointIndex + 1) % renderer.track.waypoints.triggers.length);
	}

	/** Puts a font that keeps every text it draws in the place of the game's normal font. */
	public RecordingFont recordTexts() {
		RecordingFont font = new RecordingFont(renderer.font);
		renderer.font = font;
		return font;
	}

	/** A font that keeps every text it draws. */
	public static class RecordingFont extends Font {
		public final java.util.ArrayList<String> texts = new java.util.ArrayList<String>();

		public RecordingFont(Font loaded) {
			glyphs = loaded.glyphs;
			advances = loaded.advances;
		}

		@Override
		public float drawText(javax.microedition.khronos.opengles.GL10 gl, String text, short h, short v, int align) {
			texts.add(text);
			return super.drawText(gl, text, h, v, align);
		}
	}
}
