/*
 * Hosts the game. onCreate shows a text log and starts a BackgroundLoader on this activity; its
 * onLoadFinished builds the RallyRenderer, applies the stored settings and replaces the log with a
 * GameGLView. Settings live in the activity's private preferences. The options menu opens one of
 * two settings screens with the current values as extras, and onActivityResult stores every extra
 * that comes back before applying them again. Lifecycle calls go to PlatformHooks and, once it
 * exists, the view; renderer, view and assets stay null until loading finishes, so the callbacks
 * check them first.
 */
package com.alrarel.bbrallycore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.swarmconnect.SwarmActivity;

/**
 * Starts the game: shows the loading log while a BackgroundLoader loads the assets, then the game
 * view. Holds the stored settings and hands them to the renderer.
 */
public class GameActivity extends SwarmActivity {
	/**
	 * Request codes for startActivityForResult; onOptionsItemSelected picks one by how many keys
	 * it sends.
	 */
	static final int DISPLAY_SETTINGS = 1, BONUS_SETTINGS = 2;

	public PlatformHooks hooks = null;
	public BackgroundLoader loader = null;
	public LoadedAssets assets = null;
	public RallyRenderer renderer = null;
	public GameGLView view = null;
	TextView log = null;
	/**
	 * The activity's own preferences: read by setting(), written in onActivityResult, and opened
	 * in onCreate before the loader starts.
	 */
	SharedPreferences settings = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.main);
		log = (TextView) findViewById(ResourceIds.text_box_id);
		settings = getPreferences(MODE_PRIVATE);

		hooks = new PlatformHooks();
		loader = new BackgroundLoader();
		// Set before execute, so the loader's background work already sees the hooks.
		loader.resources = hooks;
		loader.execute(new GameActivity[] { this });
	}

	/**
	 * Appends the line as given to the on-screen log and sends the trimmed line to the system log;
	 * the TextView must only be touched on the UI thread.
	 */
	public void appendLog(String line) {
		log.append(line);
		Log.i("BBRally", line.trim());
	}

	public void onLoadFinished(LoadedAssets loaded) {
		assets = loaded;
		renderer = new RallyRenderer(this, loaded);
		// Settings are applied before the view exists, so the renderer's first frame already uses
		// them.
		applySettings();
		view = new GameGLView(this, renderer);
		// The first loaded car gets the view as its haptics.
		loaded.cars.get(0).haptics = view;
		setContentView(view);
	}

	/** Shows the message with one OK button, which ends the activity. Callable from any thread. */
	public void showErrorDialog(final GameActivity target, final String message) {
		target.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(target)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Finishes the target passed in, which need not be this activity.
							target.finish();
						}
					})
					.show();
			}
		});
	}

	/** A stored setting, or the value the settings screen starts with. */
	String setting(String key) {
		// Only these five keys are known; any other key gives null. For example,
		// setting("gravity") with nothing stored gives "Earth".
		String[][] defaults = { { "layout", "Left Reversed" }, { "camera", "3rd Person" },
				{ "framerate", "limited" }, { "gravity", "Earth" }, { "wireframe", "off" } };
		for (String[] d : defaults)
			if (d[0].equals(key)) return settings.getString(key, d[1]);
		return null;
	}

	void applySettings() {
		renderer.applySettings(setting("layout"), setting("camera"), setting("framerate"), setting("gravity"), setting("wireframe"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuResources.in_game_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] keys;
		Intent intent;
		if (item.getItemId() == ResourceIds.display) {
			keys = new String[] { "layout", "camera" };
			intent = new Intent(this, DisplaySettingsActivity.class);
		} else if (item.getItemId() == ResourceIds.bonus) {
			keys = new String[] { "framerate", "gravity", "wireframe" };
			intent = new Intent(this, BonusSettingsActivity.class);
		} else return super.onOptionsItemSelected(item);
		for (String key : keys)
			intent.putExtra(key, setting(key));
		// Display sends two keys and bonus three, so the key count picks the request code.
		startActivityForResult(intent, keys.length == 2 ? DISPLAY_SETTINGS : BONUS_SETTINGS);
		return true;
	}

	/** OK's choices are stored and applied; a cancelled screen changes nothing. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than OK leaves the stored values alone.
		if (resultCode != RESULT_OK) return;
		SharedPreferences.Editor editor = settings.edit();
		// Each returned extra is stored under its own key, so the bonus screen's framerate,
		// gravity and wireframe replace the old values.
		for (String key : data.getExtras().keySet())
			editor.putString(key, data.getExtras().getString(key));
		// commit writes synchronously, so the values are stored before they are read again below.
		editor.commit();
		// A result that arrives before loading finishes is only stored; onLoadFinished applies it
		// later through setting().
		if (renderer != null) applySettings();
	}

	/** Back goes to the game on its thread, once it runs. */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Other keys, and Back before the view exists, get the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK || view == null) return super.onKeyUp(keyCode, event);
		view.queueEvent(new Runnable() {
			public void run() {
				renderer.onBack();
			}
		});
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		hooks.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (view != null) view.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		hooks.onPause();
		// The GL view is paused only once it exists; before that there is nothing to pause.
		if (view != null) view.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		hooks.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader is cancelled whether or not it has finished; the assets are cleared only once
		// onLoadFinished has stored them.
		loader.cancel(true);
		if (assets != null) assets.clear();
	}
}
