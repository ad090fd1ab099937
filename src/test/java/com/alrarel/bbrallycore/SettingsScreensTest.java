/*
 * Tests both settings screens started directly: each spinner starts on the value passed in the
 * intent, picking the last item of every spinner and pressing OK returns those items' text with
 * RESULT_OK, and the back key finishes with RESULT_CANCELED and no extras.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/** Opens the screen with the extras, checks each spinner shows its value, picks the last item of each and presses OK. */
	static Intent chooseLast(Class<? extends Activity> screen, int ok, int[] spinners, String... extras) {
		Intent intent = new Intent();
		// extras are name/value pairs, and spinners[i] is checked against the value at 2 * i + 1,
		// so spinners must be listed in the order of their extras.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		for (int i = 0; i < spinners.length; ++i) {
			Spinner spinner = (Spinner) activity.findViewById(spinners[i]);
			assertEquals(extras[2 * i + 1], spinner.getSelectedItem().toString());
			spinner.setSelection(spinner.getCount() - 1);
		}
		// Lets pending selection callbacks run, so the listeners hold the new text before OK is
		// pressed.
		shadowOf(activity.getMainLooper()).idle();
		activity.findViewById(ok).performClick();
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		return shadow.getResultIntent();
	}

	static void backCancels(Class<? extends Activity> screen) {
		Activity activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// A cancelled screen returns an intent with no extras.
		assertTrue(shadowOf(activity).getResultIntent().getExtras().isEmpty());
	}

	@Test
	public void bonusSettingsReturnTheChosenValues() {
		Intent result = chooseLast(BonusSettingsActivity.class, ResourceIds.bonus_settings_ok,
				new int[] { ResourceIds.frame_rate_spinner, ResourceIds.user_gravity_spinner, ResourceIds.wireframe_spinner },
				"framerate", "limited", "gravity", "Moon", "wireframe", "off");
		// The last items are unlimited, Moon and on; Moon was already chosen, so it stays.
		assertEquals("unlimited", result.getStringExtra("framerate"));
		assertEquals("Moon", result.getStringExtra("gravity"));
		assertEquals("on", result.getStringExtra("wireframe"));
		backCancels(BonusSettingsActivity.class);
	}

	@Test
	public void displaySettingsReturnTheChosenValues() {
		Intent result = chooseLast(DisplaySettingsActivity.class, ResourceIds.display_settings_ok,
				new int[] { ResourceIds.layout_spinner, ResourceIds.camera_spinner },
				"layout", "Right", "camera", "3rd Person");
		// Right Reversed and 1st Person are the last layout and camera items.
		assertEquals("Right Reversed", result.getStringExtra("layout"));
		assertEquals("1st Person", result.getStringExtra("camera"));
		backCancels(DisplaySettingsActivity.class);
	}
}
