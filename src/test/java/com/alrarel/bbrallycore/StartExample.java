package com.alrarel.bbrallycore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.alrarel.bbrallypro.BBRallyProActivity;
import com.alrarel.stubs.StubGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start example: runs the launcher under Robolectric, doing the host's part (the
 * GL thread's calls, with the GL10 stand-in, and the touches) and printing what the game shows.
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	static final String[] SCREENS = { "title", "difficulty", "track select", "loading", "race",
			"high scores", "name entry", "credits", "confirm exit", "confirm quit" };
	RallyRenderer game;
	StubGL gl = new StubGL();
	int shown = -1;

	void frame() {
		game.onDrawFrame(gl.gl);
		report();
		shadowOf(Looper.getMainLooper()).idle();
		report();
	}

	void report() {
		if (game.screen != shown) System.out.println("screen: " + SCREENS[shown = game.screen]);
	}

	/** A finger (pointer id) on the middle of a button, down or lifted. */
	void touch(Button2 button, int finger, boolean down) {
		game.onTouch(finger, (button.mLeft + button.mRight) / 2, (button.mTop + button.mBottom) / 2, down);
	}

	void tap(Button2 button) {
		touch(button, 0, true);
		touch(button, 0, false);
		frame();
		frame();
	}

	@Test
	public void run() {
		// the loaders run on this thread, as the host's background threads would
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BBRallyProActivity activity = Robolectric.buildActivity(BBRallyProActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.print("loading log:\n" + ((GameActivity) activity).log.getText());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("licence dialog: " + shadowOf(dialog).getMessage());

		game = activity.renderer;
		game.onSurfaceCreated(gl.gl, null);
		game.onSurfaceChanged(gl.gl, 800, 480);
		frame();
		tap(game.play);
		tap(game.easy);
		tap(game.select);
		touch(game.up, 1, true);
		for (int second = 1; second <= 6; ++second) {
			for (int i = 0; i < 30; ++i) {
				if (second == 3) touch(game.steerLeft, 2, i < 10);
				if (second == 5) touch(game.steerRight, 2, i < 10);
				frame();
			}
			System.out.printf("lap %d of %d, time %s, %.0f mph, %.0f rpm, gear %d%n", game.lap, game.track.numLaps,
					RallyRenderer.formatTime(game.lapSteps * 100 / RallyRenderer.STEPS_PER_SECOND),
					VectorMath.length(game.car.linearVelocity) * 2.237f, game.car.engineRpm, game.car.gear);
		}
		touch(game.up, 1, false);
		tap(game.flag);
		tap(game.yes);

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("OK pressed, game closed: " + activity.isFinishing());
	}
}
