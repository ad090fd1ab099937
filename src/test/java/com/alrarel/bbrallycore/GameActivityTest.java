/*
 * Tests the activity's glue around the renderer: menu items open the display and bonus settings
 * screens with the current values as extras and apply what comes back, a missing asset set ends
 * loading early with what was loaded, and touch and back-key events reach the renderer. Settings
 * results are handed back through Robolectric's shadow activity rather than a real settings
 * screen. Touch checks wait on a latch queued on the view's GL thread after the events.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/** Opens a settings screen from the menu, checks what it is offered and answers it. */
	static void answer(Game game, int item, String[] offered, int result, String... chosen) {
		game.activity.onOptionsItemSelected(new RoboMenuItem(item));
		ShadowActivity shadow = shadowOf(game.activity);
		// offered and chosen are read as name/value pairs, so each needs an even length.
		Intent request = shadow.getNextStartedActivityForResult().intent;
		for (int i = 0; i < offered.length; i += 2)
			assertEquals(offered[i + 1], request.getStringExtra(offered[i]));
		Intent data = new Intent();
		for (int i = 0; i < chosen.length; i += 2)
			data.putExtra(chosen[i], chosen[i + 1]);
		// With RESULT_CANCELED and no extras, the next offer of the same screen shows whether
		// anything changed.
		shadow.receiveResult(request, result, data);
	}

	@Test
	public void settingsFromTheMenuAreStoredAppliedAndOfferedAgain() {
		Game game = new Game();
		// The first offer carries the starting values Left Reversed and 3rd Person.
		answer(game, ResourceIds.display, new String[] { "layout", "Left Reversed", "camera", "3rd Person" },
				Activity.RESULT_OK, "layout", "Right", "camera", "1st Person");
		assertEquals("Right", game.renderer.layout);
		assertEquals("1st Person", game.renderer.camera);
		// The cancel leaves Right and 1st Person, as this offer and the next show.
		answer(game, ResourceIds.display, new String[] { "layout", "Right", "camera", "1st Person" },
				Activity.RESULT_CANCELED);
		answer(game, ResourceIds.display, new String[] { "layout", "Right", "camera", "1st Person" },
				Activity.RESULT_OK, "layout", "Left", "camera", "3rd Person");

		answer(game, ResourceIds.bonus, new String[] { "framerate", "limited", "gravity", "Earth", "wireframe", "off" },
				Activity.RESULT_OK, "framerate", "unlimited", "gravity", "Moon", "wireframe", "on");
		// Choosing Moon sets the car's gravity to 5.0.
		assertEquals(5.0f, game.renderer.car.gravity, 0.0f);
		assertEquals("on", game.renderer.wireframe);
		answer(game, ResourceIds.bonus, new String[] { "framerate", "unlimited", "gravity", "Moon", "wireframe", "on" },
				Activity.RESULT_CANCELED);
		// The cancelled bonus answer kept unlimited, and the last display answer set Left.
		assertEquals("unlimited", game.renderer.frameRate);
		assertEquals("Left", game.renderer.layout);
	}

	/**
	 * Uses the system resources' asset manager, where the game's asset paths cannot be opened, and
	 * keeps the LoadedAssets handed over instead of going on with the game.
	 */
	public static class WithoutAssets extends GameActivity {
		LoadedAssets handedOver;

		@Override
		public AssetManager getAssets() {
			return Resources.getSystem().getAssets();
		}

		@Override
		public void onLoadFinished(LoadedAssets loaded) {
			handedOver = loaded;
		}
	}

	@Test
	public void aMissingAssetStopsLoadingAndHandsOverWhatWasLoaded() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		WithoutAssets activity = Robolectric.buildActivity(WithoutAssets.class).setup().get();
		Game.idle();
		String log = activity.log.getText().toString();
		// Loading stops after the cloud mesh step with 45 textures, no background object and no
		// cars.
		assertTrue(log, log.endsWith("cloud mesh\nfinished background loading\n"));
		assertEquals(45, activity.handedOver.textures.size());
		assertNull(activity.handedOver.backgroundObject);
		assertTrue(activity.handedOver.cars.isEmpty());
	}

	/**
	 * Waits until a no-op queued on the view's GL thread has run; the test relies on touch
	 * handling queued before it having run by then, and fails after ten seconds instead of
	 * hanging.
	 */
	static void onGlThread(GameGLView view) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void theViewHandsEachFingerAndBackToTheGame() throws Exception {
		Game game = new Game();
		RallyRenderer r = game.renderer;
		Button2 play = r.play, credits = r.credits;
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Ids 4 and 7 differ from indexes 0 and 1, so the buttons' recorded ids show the pointer
		// id is passed on, not the index.
		props[0].id = 4;
		props[1].id = 7;
		coords[0].x = play.mLeft + 1;
		coords[0].y = play.mTop + 1;
		coords[1].x = credits.mLeft + 1;
		coords[1].y = credits.mTop + 1;
		game.activity.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// The action carries pointer index 1 in the bits above ACTION_POINTER_INDEX_SHIFT, so the
		// second finger goes down on credits.
		game.activity.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		onGlThread(game.activity.view);
		assertTrue(play.isPressed() && credits.isPressed());
		assertEquals(4, play.mPointerId);
		assertEquals(7, credits.mPointerId);

		// Lifting index 1 releases credits only; play stays held by finger 4.
		game.activity.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		onGlThread(game.activity.view);
		assertTrue(play.isPressed() && credits.wasJustReleased());

		game.activity.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// The second finger goes down again, then ACTION_CANCEL lets go of both.
		game.activity.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		onGlThread(game.activity.view);
		assertFalse(play.isPressed() || credits.isPressed());

		// Back on the title asks for confirmation instead of leaving.
		game.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		onGlThread(game.activity.view);
		assertEquals(RallyRenderer.CONFIRM_EXIT, r.screen);
	}
}
