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

	/** Presses a button with finger 0, lets go, and draws a frame. */
	public void tap(Button2 b) {
		float x = (b.mLeft + b.mRight) / 2f, y = (b.mTop + b.mBottom) / 2f;
		renderer.onTouch(0, x, y, true);
		renderer.onTouch(0, x, y, false);
		frames(1);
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
}
