/*
 * Checks under Robolectric that the launcher activity starts the game and handles each licence
 * answer. The first test reads the logged loading steps, then the dialog that follows the refused
 * check, and confirms the activity finishes once the dialog is accepted. The second test calls
 * each callback method directly and checks the toast or dialog that results. Each check reads the
 * latest shadowed dialog or toast, so it sees only what came last.
 */
package com.alrarel.bbrallypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.alrarel.bbrallycore.Game;
import com.alrarel.bbrallycore.GameGLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void launcherLoadsTheGameAndTheRefusedLicenceClosesIt() {
		Game game = new Game();
		String log = "";
		// The entries tagged "BBRally" are joined with newlines so the order of the loading steps
		// can be checked as text; the joined log doubles as the failure message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BBRally"))
			log += item.msg + "\n";
		assertTrue(log, log.startsWith("Starting background license check\nbutton textures\n"));
		assertTrue(log, log.contains("hilite font\nfinished background loading\n"));
		assertTrue(game.activity.view instanceof GameGLView);

		assertEquals("Unable to verify license", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void theOtherLicenceAnswersComeFromTheCallback() {
		Game game = new Game();
		BBRallyProActivity activity = (BBRallyProActivity) game.activity;
		// Calling the callback's a directly skips the checker's posted refusal; Game.idle() is
		// called before the toast is read.
		activity.licenseCallback.a(0);
		Game.idle();
		assertEquals("License verified. Thank you for purchasing BBRally!", ShadowToast.getTextOfLatestToast());
		activity.licenseCallback.b(291);
		assertEquals("Unable to verify license: Connection error, retry.", dialogMessage());
		activity.licenseCallback.c(3);
		assertEquals("Licensing Error", dialogMessage());
	}
}
