/*
 * Runs the game on the GL thread. onDrawFrame may sleep to hold the frame rate down, steps the
 * race by the elapsed time, draws the 3D scene, and then draws the current screen in 2D and acts
 * on the buttons released on it. Touches press and let go of the current screen's Button2 objects,
 * and show switches screens. Choosing a difficulty fills the CarConfig; selecting a track starts a
 * TrackLoader, whose onTrackLoaded places the car and starts the race. Finishing the last lap
 * leads to name entry or the score tables, and each lap's car transforms are recorded so the
 * fastest lap replays as the ghost.
 */
package com.alrarel.bbrallycore;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game itself: its screens, drawn in screen pixels with the loaded textures and fonts, and the
 * race, stepped at a fixed 45 steps a second of play. Touches and Back arrive on the GL thread.
 */
public class RallyRenderer implements GLSurfaceView.Renderer {
	/**
	 * Screen numbers index screenButtons and choose the branch in drawScreen; there are ten of
	 * them, matching screenButtons' length.
	 */
	static final int TITLE = 0, DIFFICULTY = 1, TRACK_SELECT = 2, LOADING = 3, RACE = 4,
			HIGH_SCORES = 5, NAME_ENTRY = 6, CREDITS = 7, CONFIRM_EXIT = 8, CONFIRM_QUIT = 9;
	static final int STEPS_PER_SECOND = 45;
	/** Room for a lap of four minutes, 16 floats (the car's transform) a step. */
	static final int GHOST_FLOATS = 4 * 60 * STEPS_PER_SECOND * 16;
	static final String[] CREDITS_LINES = { "CREDITS", "GAME: ALRAREL", "SOCIAL: SWARM", "FONT: BLUESTONE" };

	public GL10 gl = null;
	public GameActivity activity = null;
	public LoadedAssets assets = null;
	/**
	 * ghostPlayback holds the ghost lap and ghostLength the number of its floats in use. A length
	 * of 0 means no ghost yet, so the first finished lap always becomes one.
	 */
	public float[] ghostPlayback = new float[GHOST_FLOATS];
	public int ghostLength = 0;
	/**
	 * Drawn as three lines under the loading title; loadTrack resets each to "...".
	 */
	public String[] loadingDots = new String[] { "...", "...", "..." };

	int screen = TITLE;
	/**
	 * A default size until onSurfaceChanged gives the real one; placeButtons works from these
	 * values.
	 */
	int width = 800, height = 480;
	Font font, hiliteFont;

	// settings, as the two settings screens name them
	String layout = "Left Reversed", camera = "3rd Person", frameRate = "limited", gravity = "Earth", wireframe = "off";

	final Button2 play, highScores, credits, easy, pro, nuts, left, right, select, yes, no;
	final Button2 up, down, steerLeft, steerRight, flip, flag, handbrake;
	/**
	 * 38 keys: ten digits, 26 letters, BACKSPACE and DONE, laid out ten to a row.
	 */
	final Button2[] keys = new Button2[38];
	/**
	 * The buttons each screen draws and hit-tests, indexed by screen number. left, right, yes and
	 * no are each shared by two screens.
	 */
	final Button2[][] screenButtons = new Button2[10][];
	/**
	 * Set by a finger lift that let go of no button, and cleared at the end of every frame, so it
	 * lasts for one drawScreen.
	 */
	boolean tapped = false;

	Track[] tracks;
	int trackIndex = 0;
	/**
	 * Filled in by chooseDifficulty; onTrackLoaded hands it to the car and to the ghost.
	 */
	CarConfig config = new CarConfig();

	// race state
	Track track = null;
	Car car = null;
	GhostCar ghost = null;
	final SceneObject interior = new SceneObject();
	/**
	 * The current lap's car transforms, 16 floats a step; steps beyond its room are not recorded.
	 */
	final float[] recording = new float[GHOST_FLOATS];
	/**
	 * lapSteps and raceSteps count steps. bestLap, lapTime and raceTime are hundredths of a
	 * second, and a bestLap of 0 means no lap yet.
	 */
	int lap = 1, lapSteps = 0, raceSteps = 0, bestLap = 0;
	int lapTime = 0, raceTime = 0;
	String initials = "";
	/**
	 * lastFrameTime is the last frame's uptime in ms. stepTime carries left-over time between
	 * frames, in ms times steps a second.
	 */
	long lastFrameTime = 0, stepTime = 0;
	final float[] carPos = VectorMath.zeroVector(), eye = VectorMath.zeroVector(), look = VectorMath.zeroVector();
	/**
	 * Points in the car's own space; the first-person camera turns them into world points with the
	 * car's transform.
	 */
	final float[] seat = VectorMath.vector(0.35f, 0.6f, 0.2f), ahead = VectorMath.vector(0.35f, 0.6f, 10.0f);
	float frontendAngle = 0;

	/**
	 * Needs at least two fonts and one car in the assets. Until onSurfaceChanged gives the real
	 * size, the buttons are placed for 800 by 480.
	 */
	public RallyRenderer(GameActivity activity, LoadedAssets assets) {
		this.activity = activity;
		this.assets = assets;
		font = assets.fonts.get(0);
		hiliteFont = assets.fonts.get(1);
		car = assets.cars.get(0);
		ghost = assets.ghostCar;
		interior.mesh = car.interiorMesh;

		play = button("title_screen/play");
		highScores = button("title_screen/high_scores");
		credits = button("title_screen/credits");
		easy = button("buttons/difficulty/easy");
		pro = button("buttons/difficulty/pro");
		nuts = button("buttons/difficulty/nuts");
		left = button("buttons/common/left");
		right = button("buttons/common/right");
		select = button("buttons/track_select/select");
		yes = button("buttons/common/yes");
		no = button("buttons/common/no");
		up = button("buttons/common/up");
		down = button("buttons/common/down");
		// The steering buttons are separate objects that reuse the left and right textures, so
		// their bounds and presses stay apart from the menu arrows.
		steerLeft = button("buttons/common/left");
		steerRight = button("buttons/common/right");
		flip = button("buttons/ingame/flip");
		flag = button("buttons/ingame/flag");
		handbrake = button("buttons/ingame/handbrake");

		// the keyboard: 0-9, A-Z, BACKSPACE and DONE, as the font's glyphs
		for (int i = 0; i < keys.length; ++i) {
			// Keys 36 and 37 use glyphs 0x100 and 0x101, so both fonts' glyph arrays need at least
			// 0x102 entries.
			char c = keyGlyph(i);
			keys[i] = new Button2();
			keys[i].mNormalTex = font.glyphs[c];
			keys[i].mPressedTex = hiliteFont.glyphs[c];
		}

		screenButtons[TITLE] = new Button2[] { play, highScores, credits };
		screenButtons[DIFFICULTY] = new Button2[] { easy, pro, nuts };
		screenButtons[TRACK_SELECT] = new Button2[] { left, right, select };
		screenButtons[LOADING] = new Button2[0];
		screenButtons[RACE] = new Button2[] { up, down, steerLeft, steerRight, flip, flag, handbrake };
		screenButtons[HIGH_SCORES] = new Button2[] { left, right };
		screenButtons[NAME_ENTRY] = keys;
		screenButtons[CREDITS] = new Button2[0];
		screenButtons[CONFIRM_EXIT] = new Button2[] { yes, no };
		screenButtons[CONFIRM_QUIT] = new Button2[] { yes, no };

		// A track is a folder under tracks/; some hosts list the files under it with their folder.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		try {
			// Splitting on / keeps only the folder name, and the set drops repeats while keeping
			// first-seen order. For example, "alpine/track.dat" and "alpine" give the single track
			// "alpine".
			for (String name : activity.getAssets().list("tracks"))
				names.add(name.split("/")[0]);
		} catch (IOException e) {
			// On failure no names are added, so tracks ends up empty.
			Log.e("BBRally", "Could not list the tracks"); e.printStackTrace();
		}
		tracks = new Track[names.size()];
		int i = 0;
		for (String name : names) {
			tracks[i] = new Track("tracks/" + name);
			tracks[i].loadPhotoTexture(activity);
			tracks[i++].loadHighScores(activity);
		}
		placeButtons();
	}

	/** The glyph of keyboard key i: 0-9, A-Z, then BACKSPACE and DONE. */
	static char keyGlyph(int i) {
		// For example, 5 gives '5', 10 gives 'A', 35 gives 'Z' and 37 gives 0x101.
		return (char) (i < 10 ? '0' + i : i < 36 ? 'A' + i - 10 : 0x100 + i - 36);
	}

	Button2 button(String name) {
		Button2 b = new Button2();
		// Each button name gives two texture files: "buttons/common/yes" reads
		// buttons/common/yes_normal_texture.dat and buttons/common/yes_active_texture.dat.
		b.mNormalTex = texture(name + "_normal_texture.dat");
		b.mPressedTex = texture(name + "_active_texture.dat");
		return b;
	}

	Texture texture(String name) {
		return Mesh.findTexture(assets.textures, name);
	}

	/** Applies the stored settings: the button layout, the camera, the frame rate, gravity and wireframe. */
	public void applySettings(String layout, String camera, String frameRate, String gravity, String wireframe) {
		this.layout = layout;
		this.camera = camera;
		this.frameRate = frameRate;
		this.gravity = gravity;
		this.wireframe = wireframe;
		// "Moon" sets the car's gravity to 5; every other value sets 30.
		car.gravity = gravity.equals("Moon") ? 5.0f : 30.0f;
		placeButtons();
	}

	void placeButtons() {
		// Bounds are in units u of an eighth of the height, around the centre cx. At 800 by 480, u
		// is 60, so play spans x 280 to 520 and y 240 to 300.
		int cx = width / 2, u = height / 8;
		play.setBounds(cx - 2 * u, 4 * u, cx + 2 * u, 5 * u);
		highScores.setBounds(cx - 2 * u, 5 * u + u / 4, cx + 2 * u, 6 * u + u / 4);
		credits.setBounds(cx - 2 * u, 6 * u + u / 2, cx + 2 * u, 7 * u + u / 2);
		easy.setBounds(cx - 2 * u, 2 * u, cx + 2 * u, 3 * u);
		pro.setBounds(cx - 2 * u, 3 * u + u / 2, cx + 2 * u, 4 * u + u / 2);
		nuts.setBounds(cx - 2 * u, 5 * u, cx + 2 * u, 6 * u);
		left.setBounds(u / 2, 3 * u, u / 2 + 3 * u / 2, 5 * u);
		right.setBounds(width - u / 2 - 3 * u / 2, 3 * u, width - u / 2, 5 * u);
		select.setBounds(cx - 2 * u, 6 * u + u / 2, cx + 2 * u, 7 * u + u / 2);
		yes.setBounds(cx - 3 * u, 5 * u, cx - u / 2, 6 * u + u / 2);
		no.setBounds(cx + u / 2, 5 * u, cx + 3 * u, 6 * u + u / 2);
		for (int i = 0; i < keys.length; ++i) {
			// Each key is a twelfth of the width with a 4-pixel gap, and rows are 1.25 units
			// apart. At 800 wide k is 66, so key 12 ('C') sits in row 1, column 2, from x 198 and
			// y 255.
			int row = i / 10, col = i % 10, k = width / 12;
			keys[i].setBounds(k + col * k, 3 * u + row * 5 * u / 4, 2 * k + col * k - 4, 3 * u + row * 5 * u / 4 + u);
		}

		// Left: steering pair at the bottom left, pedals at the bottom right; Right mirrors it;
		// Reversed puts the brake above the accelerator.
		boolean mirrored = layout.startsWith("Right");
		boolean reversed = layout.endsWith("Reversed");
		// s is the side of a pedal or steering button (1.5 units) and pad is a quarter unit; at a
		// height of 480 they are 90 and 15.
		int s = 3 * u / 2, pad = u / 4;
		int steerX = mirrored ? width - 2 * s - 2 * pad : pad;
		int pedalX = mirrored ? pad : width - s - pad;
		steerLeft.setBounds(steerX, height - s - pad, steerX + s, height - pad);
		steerRight.setBounds(steerX + s + pad, height - s - pad, steerX + 2 * s + pad, height - pad);
		// Swapping which of up and down is on top swaps the pedals' positions, while each keeps
		// its own action in step.
		Button2 top = reversed ? down : up, bottom = reversed ? up : down;
		top.setBounds(pedalX, height - 2 * s - 2 * pad, pedalX + s, height - s - 2 * pad);
		bottom.setBounds(pedalX, height - s - pad, pedalX + s, height - pad);
		// The handbrake sits beside the pedals, on the side toward the middle of the screen.
		handbrake.setBounds(mirrored ? pedalX + s + pad : pedalX - s - pad, height - s - pad, mirrored ? pedalX + 2 * s + pad : pedalX - pad, height - pad);
		// Flip and flag sit on either side of the top centre.
		flip.setBounds(cx - s - pad, pad, cx - pad, pad + u);
		flag.setBounds(cx + pad, pad, cx + s + pad, pad + u);
	}

	/** A new GL context holds none of the old textures: each loaded so far uploads again at its next bind. */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.gl = gl;
		for (Texture t : assets.textures)
			t.deleteTexture(gl);
		font.deleteTextures(gl);
		hiliteFont.deleteTextures(gl);
		for (Track t : tracks)
			t.photoTexture.deleteTexture(gl);
		if (track != null) track.releaseTextures(gl);
		// Sets state that later drawing relies on: vertex and texture arrays on, and the alpha
		// blend function ready for when blending is enabled.
		gl.glClearColor(0.3f, 0.5f, 0.8f, 1.0f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.gl = gl;
		this.width = width;
		this.height = height;
		gl.glViewport(0, 0, width, height);
		// Every bound depends on width and height, so the buttons are placed again for the new
		// size.
		placeButtons();
	}

	/**
	 * A touch of finger pointerId at (x, y), down while it touches the screen. A finger presses
	 * the buttons it is on and lets go of those it leaves; a release that let go of no button is a
	 * tap.
	 */
	public void onTouch(int pointerId, float x, float y, boolean down) {
		// Checks each of the current screen's buttons against this finger only. A button pressed
		// by another finger stays pressed, because only its own pointer can let it go.
		boolean released = false;
		for (Button2 b : screenButtons[screen]) {
			// A lift counts as a miss on every button, so it lets go of each button this finger
			// held.
			boolean hit = down && b.hitTest(x, y) == 1;
			if (hit && !b.isPressed()) {
				b.setState(1);
				b.mPointerId = pointerId;
			} else if (!hit && b.isPressed() && b.mPointerId == pointerId) {
				b.setState(0);
				b.mPointerId = -1;
				released = true;
			}
		}
		// Only a finger's lift can set tapped, and only when that finger held no button, such as a
		// touch on empty space in the credits.
		if (!down && !released)
			tapped = true;
	}

	/** Back: confirm exit on the title, confirm quit in a race, back out of the others. */
	public void onBack() {
		// Back does nothing while loading; on confirm exit it falls through to the last branch and
		// returns to the title.
		if (screen == TITLE) show(CONFIRM_EXIT);
		else if (screen == RACE) show(CONFIRM_QUIT);
		else if (screen == CONFIRM_QUIT) show(RACE);
		else if (screen != LOADING) show(TITLE);
	}

	/** Opens a screen with every button let go; the state is set twice, so no release stays pending. */
	void show(int newScreen) {
		// Every screen's buttons are reset, not just the new screen's, since a button can still be
		// held when the screen changes.
		for (Button2[] list : screenButtons)
			for (Button2 b : list) {
				b.setState(0);
				b.setState(0);
				b.mPointerId = -1;
			}
		tapped = false;
		screen = newScreen;
	}

	boolean released(Button2 b) {
		if (!b.wasJustReleased()) return false;
		// Setting the state again once a release is seen stops the same release from being
		// reported on a later frame.
		b.setState(0);
		return true;
	}

	public void onDrawFrame(GL10 gl) {
		this.gl = gl;
		long now = SystemClock.uptimeMillis();
		// With the limited frame rate, a frame that comes less than 33 ms after the last one
		// sleeps out the rest, which holds it near 30 frames a second.
		if (frameRate.equals("limited") && now - lastFrameTime < 33) {
			SystemClock.sleep(33 - (now - lastFrameTime));
			now = SystemClock.uptimeMillis();
		}
		// Capped at 250 ms, so a long gap runs at most 11 steps in one frame: 250 × 45 = 11250,
		// which holds 11 whole steps. The first frame, measured from 0, is capped the same way.
		long elapsed = Math.min(now - lastFrameTime, 250);
		lastFrameTime = now;

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		if (screen == RACE) {
			// Every 1000 in stepTime is one step. For example, a 33 ms frame adds 1485, giving one
			// step and carrying 485 to the next frame.
			stepTime += elapsed * STEPS_PER_SECOND;
			// The loop stops as soon as a step leaves the race, for example when the last lap
			// finishes, so no further step runs that frame.
			while (stepTime >= 1000 && screen == RACE) {
				stepTime -= 1000;
				step();
			}
		}
		// Confirm quit draws the race under its dialog, frozen because no step runs; the loading
		// screen draws no 3D scene.
		if (screen == RACE || screen == CONFIRM_QUIT) drawRace(gl);
		else if (screen != LOADING) drawFrontend(gl, elapsed);
		begin2D(gl);
		drawScreen(gl);
		// A tap counts for this frame only.
		tapped = false;
	}

	/** Draws the current screen in screen pixels and acts on its released buttons. */
	void drawScreen(GL10 gl) {
		switch (screen) {
		case TITLE:
			// The title's two halves meet at the centre, each 3/8 of the height wide.
			texture("title_screen/bbrally_partA_texture.dat").drawQuad(gl, (short) (width / 2 - 3 * height / 8), (short) (height / 16), (short) (width / 2), (short) (height / 2 - height / 16));
			texture("title_screen/bbrally_partB_texture.dat").drawQuad(gl, (short) (width / 2), (short) (height / 16), (short) (width / 2 + 3 * height / 8), (short) (height / 2 - height / 16));
			texture("title_screen/swarm_logo_texture.dat").drawQuad(gl, (short) (width - height / 4), (short) (height - height / 8), (short) (width - 8), (short) (height - 8));
			drawButtons(gl);
			// The else chain acts on at most one button per frame, and show then lets the others
			// go.
			if (released(play)) show(DIFFICULTY);
			else if (released(highScores)) show(HIGH_SCORES);
			else if (released(credits)) show(CREDITS);
			break;
		case DIFFICULTY:
			font.drawText(gl, "DIFFICULTY", (short) (width / 2 - font.measureWidth("DIFFICULTY", (short) 0) / 2), (short) (height / 16), Font.ALIGN_LEFT);
			drawButtons(gl);
			// Easy and pro share the drive force and differ in the driven wheels (front, then
			// rear); nuts drives all four with double the force.
			if (released(easy)) chooseDifficulty(0, 300.0f);
			else if (released(pro)) chooseDifficulty(1, 300.0f);
			else if (released(nuts)) chooseDifficulty(2, 600.0f);
			break;
		case TRACK_SELECT:
			drawTrackInfo(gl, true);
			drawButtons(gl);
			browse();
			// Selecting starts the load, and the loading screen stays up until onTrackLoaded
			// switches to the race.
			if (released(select)) loadTrack(tracks[trackIndex]);
			break;
		case LOADING:
			font.drawText(gl, "LOADING " + tracks[trackIndex].trackName.toUpperCase(), (short) (width / 8), (short) (height / 4), Font.ALIGN_LEFT);
			for (int i = 0; i < 3; ++i)
				hiliteFont.drawText(gl, loadingDots[i], (short) (width / 8), (short) (height / 4 + (i + 1) * height / 8), Font.ALIGN_LEFT);
			break;
		case RACE:
			drawHud(gl);
			if (released(flag)) show(CONFIRM_QUIT);
			break;
		case HIGH_SCORES:
			drawTrackInfo(gl, false);
			drawButtons(gl);
			browse();
			// A tap anywhere off the arrows leaves the scores for the title.
			if (tapped) show(TITLE);
			break;
		case NAME_ENTRY:
			font.drawText(gl, "NEW HIGH SCORE", (short) (width / 12), (short) (height / 16), Font.ALIGN_LEFT);
			hiliteFont.drawText(gl, "NAME: " + initials, (short) (width / 12), (short) (height / 16 + height / 8), Font.ALIGN_LEFT);
			drawButtons(gl);
			for (int i = 0; i < keys.length; ++i)
				if (released(keys[i])) typeKey(i);
			break;
		case CREDITS:
			for (int i = 0; i < CREDITS_LINES.length; ++i)
				(i == 0 ? hiliteFont : font).drawText(gl, CREDITS_LINES[i], (short) (width / 8), (short) (height / 8 + i * height / 6), Font.ALIGN_LEFT);
			if (tapped) show(TITLE);
			break;
		case CONFIRM_EXIT:
		case CONFIRM_QUIT:
			texture(screen == CONFIRM_EXIT ? "confirm_exit/exit_bbrally_texture.dat" : "confirm_quit/quit_race_texture.dat").drawQuad(gl, (short) (width / 2 - 3 * height / 8), (short) (height / 8), (short) (width / 2 + 3 * height / 8), (short) (height / 2));
			drawButtons(gl);
			if (released(no)) show(screen == CONFIRM_EXIT ? TITLE : RACE);
			else if (released(yes)) {
				// Yes on confirm exit ends the activity. On confirm quit it releases the track's
				// GL resources and returns to the title with the race unfinished.
				if (screen == CONFIRM_EXIT) activity.finish();
				else {
					track.release(gl);
					show(TITLE);
				}
			}
			break;
		}
	}

	void drawButtons(GL10 gl) {
		for (Button2 b : screenButtons[screen])
			b.draw(gl);
	}

	void browse() {
		// Adding tracks.length before subtracting keeps the index from going negative: with 3
		// tracks, left from 0 gives 2.
		if (released(left)) trackIndex = (trackIndex + tracks.length - 1) % tracks.length;
		if (released(right)) trackIndex = (trackIndex + 1) % tracks.length;
	}

	/** The track's name with its photo and best lap (track select), or its two score tables. */
	void drawTrackInfo(GL10 gl, boolean photo) {
		Track t = tracks[trackIndex];
		// x is a left margin of 5/16 of the height, which clears the left arrow; line is a tenth
		// of the height.
		int x = 2 * height / 8 + height / 16, line = height / 10;
		font.drawText(gl, t.trackName.toUpperCase(), (short) x, (short) (height / 16), Font.ALIGN_LEFT);
		if (photo) {
			t.photoTexture.drawQuad(gl, (short) x, (short) (height / 16 + line), (short) (width - x), (short) (height / 16 + 5 * line));
			hiliteFont.drawText(gl, "BEST LAP " + formatTime(t.topScore), (short) x, (short) (height / 16 + 11 * line / 2), Font.ALIGN_LEFT);
			return;
		}
		// The two columns split the width between the margins: best laps on the left, whole races
		// on the right.
		int col = (width - 2 * x) / 2;
		hiliteFont.drawText(gl, "BEST LAPS", (short) x, (short) (height / 16 + line), Font.ALIGN_LEFT);
		hiliteFont.drawText(gl, "RACES", (short) (x + col), (short) (height / 16 + line), Font.ALIGN_LEFT);
		for (int i = 0; i < 5; ++i) {
			short y = (short) (height / 16 + (i + 2) * line);
			font.drawText(gl, t.scoreNames[i] + " " + formatTime(t.scoreValues[i]), (short) x, y, Font.ALIGN_LEFT);
			font.drawText(gl, t.altScoreNames[i] + " " + formatTime(t.altScoreValues[i]), (short) (x + col), y, Font.ALIGN_LEFT);
		}
	}

	/** Hundredths of a second as minutes, seconds and hundredths, e.g. 2550 as 0:25.50. */
	static String formatTime(int hundredths) {
		// hundredths / 100 % 60 keeps only the seconds within the minute, and minutes are not
		// wrapped; for example, 12345 gives 2:03.45.
		return String.format("%d:%02d.%02d", hundredths / 6000, hundredths / 100 % 60, hundredths % 100);
	}

	void chooseDifficulty(int driveType, float maxDriveForce) {
		config.driveType = driveType;
		config.maxDriveForce = maxDriveForce;
		show(TRACK_SELECT);
	}

	void loadTrack(Track t) {
		// The dots are reset before the loading screen shows.
		loadingDots[0] = loadingDots[1] = loadingDots[2] = "...";
		show(LOADING);
		TrackLoader loader = new TrackLoader();
		loader.setTrack(t);
		loader.execute(new RallyRenderer[] { this });
	}

	/** The loaded track starts the race: the car on the first waypoint, facing the second. */
	public void onTrackLoaded(Track loaded) {
		track = loaded;
		car.configure(config);
		// Needs at least two waypoints. The heading is the angle about the vertical axis from +z
		// toward +x, so a second waypoint straight along +x gives 90 degrees.
		float[] first = track.waypoints.triggers[0].position, second = track.waypoints.triggers[1].position;
		float heading = (float) Math.toDegrees(Math.atan2(second[0] - first[0], second[2] - first[2]));
		Matrix.setRotateM(car.transform, 0, heading, 0.0f, 1.0f, 0.0f);
		// Set after setRotateM, which overwrites the whole matrix; the car starts 1.5 above the
		// first waypoint.
		car.setPosition(first[0], first[1] + 1.5f, first[2]);
		ghost.updatePose(config);
		Texture puff = texture("puff_texture.dat");
		car.smokeSystem.texture = puff;
		car.sparkSystem.texture = puff;

		// A lastWaypointIndex of -1 means no waypoint passed yet, and stepTime 0 drops any
		// left-over time from the menus.
		track.currentWaypointIndex = 0;
		track.lastWaypointIndex = -1;
		lap = 1;
		lapSteps = raceSteps = bestLap = 0;
		stepTime = 0;
		show(RACE);
	}

	/** One step of play: the held buttons drive the car, then laps, times and the ghost. */
	void step() {
		// Buttons are read as held rather than released, so a press drives the car on every step
		// it lasts.
		if (up.isPressed()) car.accelerate(); else car.releaseThrottle();
		if (down.isPressed()) car.brakeOrReverse(); else car.releaseBrake();
		car.updateSteerLimits();
		float steer = car.steerInput;
		// Steering moves by steerRate times the limit each step and stops at plus or minus
		// steerLimit. With neither button held it decays, so a damping of 0.8 takes 0.5 to 0.4.
		if (steerLeft.isPressed()) steer = Math.min(steer + car.steerRate * car.steerLimit, car.steerLimit);
		else if (steerRight.isPressed()) steer = Math.max(steer - car.steerRate * car.steerLimit, -car.steerLimit);
		else steer *= car.steerDamping;
		car.setSteer(steer);
		car.hasRearWheels = handbrake.isPressed();
		if (flip.isPressed()) car.requestReset();
		car.step(track);
		car.smokeSystem.update();
		car.sparkSystem.update();

		// A lap that outgrows the recording's room keeps running, but its later steps are not
		// recorded.
		if ((lapSteps + 1) * 16 <= recording.length)
			System.arraycopy(car.transform, 0, recording, lapSteps * 16, 16);
		++lapSteps;
		++raceSteps;

		SphereTrigger[] triggers = track.waypoints.triggers;
		// The car must reach the waypoints in order, and entering waypoint 0 again ends a lap.
		int next = (track.currentWaypointIndex + 1) % triggers.length;
		car.getPosition(carPos);
		if (triggers[next].contains(carPos) == 1) {
			track.lastWaypointIndex = track.currentWaypointIndex;
			track.currentWaypointIndex = next;
			if (next == 0) finishLap();
		}
	}

	void finishLap() {
		// Converts steps to hundredths: 2700 steps, one minute at 45 a second, give 6000.
		lapTime = lapSteps * 100 / STEPS_PER_SECOND;
		if (bestLap == 0 || lapTime < bestLap) bestLap = lapTime;
		// The fastest lap so far, or the first, becomes the ghost.
		if (lapSteps * 16 <= recording.length && (ghostLength == 0 || lapSteps * 16 < ghostLength)) {
			System.arraycopy(recording, 0, ghostPlayback, 0, lapSteps * 16);
			ghostLength = lapSteps * 16;
			track.saveGhost(activity);
		}
		lapSteps = 0;
		// Before the last lap, only the lap counter moves on.
		if (lap < track.numLaps) {
			++lap;
			return;
		}
		raceTime = raceSteps * 100 / STEPS_PER_SECOND;
		track.release(gl);
		initials = "";
		// The score screens show the raced track next; indexOf gives 0 for a track not in the
		// list.
		trackIndex = indexOf(track);
		// Name entry shows when either time beats its table's last place, the same test
		// insertScore makes.
		if (bestLap < track.scoreValues[4] || raceTime < track.altScoreValues[4]) show(NAME_ENTRY);
		else show(HIGH_SCORES);
	}

	int indexOf(Track t) {
		for (int i = 0; i < tracks.length; ++i)
			if (tracks[i] == t) return i;
		return 0;
	}

	/** A key of the name entry: a letter or digit (three at most), BACKSPACE or DONE. */
	void typeKey(int key) {
		// Names stop at three letters or digits; BACKSPACE on an empty name does nothing, as do
		// further letters.
		if (key < 36 && initials.length() < 3) initials += keyGlyph(key);
		else if (key == 36 && initials.length() > 0) initials = initials.substring(0, initials.length() - 1);
		else if (key == 37) {
			// Both tables take the same initials; a time too slow for a table leaves that table
			// unchanged.
			insertScore(track.scoreValues, track.scoreNames, bestLap);
			insertScore(track.altScoreValues, track.altScoreNames, raceTime);
			// topScore follows the first entry of the best-lap table.
			track.topScore = track.scoreValues[0];
			track.saveHighScores(activity);
			show(HIGH_SCORES);
		}
	}

	/** Puts the time in its place in a table, dropping the last entry; a slower time stays out. */
	void insertScore(int[] values, String[] names, int time) {
		if (time >= values[4]) return;
		int i = 4;
		// Slower entries shift down one place until one no slower than the new time is reached, so
		// ties stay above it. Inserting 50 into 10, 20, 60, 70, 80 gives 10, 20, 50, 60, 70.
		for (; i > 0 && values[i - 1] > time; --i) {
			values[i] = values[i - 1];
			names[i] = names[i - 1];
		}
		values[i] = time;
		names[i] = initials;
	}

	void begin3D(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 60.0f, (float) width / height, 0.2f, 2000.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Blending is off for the 3D scene; drawRace turns it on only around the car's grid.
		gl.glDisable(GL10.GL_BLEND);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	void begin2D(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Puts the origin at the top left with y pointing down, as touches are, so button bounds
		// and hit tests share one space.
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/** The frontend mesh, turning slowly, with the texture its file names. */
	void drawFrontend(GL10 gl, long elapsed) {
		begin3D(gl);
		// At 0.02 degrees a ms, the mesh makes one full turn in 18 seconds.
		frontendAngle += elapsed * 0.02f;
		GLU.gluLookAt(gl, 0.0f, 2.0f, -7.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		gl.glRotatef(frontendAngle, 0.0f, 1.0f, 0.0f);
		texture(assets.frontendMesh.textureName).bind(gl);
		assets.frontendMesh.draw(gl);
	}

	void drawRace(GL10 gl) {
		begin3D(gl);
		car.getPosition(carPos);
		if (camera.equals("1st Person")) {
			Matrix.multiplyMV(eye, 0, car.transform, 0, seat, 0);
			Matrix.multiplyMV(look, 0, car.transform, 0, ahead, 0);
		} else {
			// The third-person eye sits 8 behind the car along its forward axis (the transform's z
			// column) and 3 up, looking at a point 1 above the car.
			VectorMath.set(eye, carPos[0] - 8.0f * car.transform[8], carPos[1] + 3.0f, carPos[2] - 8.0f * car.transform[10]);
			VectorMath.set(look, carPos[0], carPos[1] + 1.0f, carPos[2]);
		}
		GLU.gluLookAt(gl, eye[0], eye[1], eye[2], look[0], look[1], look[2], 0.0f, 1.0f, 0.0f);

		// the sky around the camera, behind everything
		SceneObject sky = assets.backgroundObject;
		// The sky is centred on the eye so the camera never comes nearer to it; clearing depth
		// after it lets everything else draw over it.
		Matrix.setIdentityM(sky.transform, 0);
		Matrix.translateM(sky.transform, 0, eye[0], eye[1], eye[2]);
		sky.draw(gl);
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

		boolean wires = wireframe.equals("on");
		for (SceneObject instance : track.meshInstances) {
			if (wires) instance.drawWireframe(gl);
			else instance.draw(gl);
		}
		if (wires) car.drawWireframe(gl);
		else {
			gl.glEnable(GL10.GL_BLEND);
			car.drawGrid(gl);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_BLEND);
			// First person draws the interior mesh at the car's transform in place of the body.
			if (camera.equals("1st Person")) {
				System.arraycopy(car.transform, 0, interior.transform, 0, 16);
				interior.draw(gl);
			} else car.draw(gl);
		}

		// The ghost shows the frame for the same step of its own lap and holds its last frame once
		// this lap runs longer. With no ghost, or at step 0, the frame is -1 and no ghost is
		// drawn.
		int frame = Math.min(lapSteps, ghostLength / 16) - 1;
		if (frame >= 0) {
			System.arraycopy(ghostPlayback, frame * 16, ghost.transform, 0, 16);
			ghost.updateWheels();
			ghost.draw(gl);
		}

		// Particles are drawn last, with the eye position.
		car.smokeSystem.draw(gl, eye);
		car.sparkSystem.draw(gl, eye);
	}

	void drawHud(GL10 gl) {
		// 2.237 is the factor from metres a second to miles an hour. The mph needle starts at -120
		// degrees and turns 2 degrees per mile an hour, so 60 mph points straight up at 0.
		float mph = VectorMath.length(car.linearVelocity) * 2.237f;
		int size = height / 3, x = width / 2 - size / 2, y = height - size;
		texture("dash/speedo_texture.dat").drawQuad(gl, (short) x, (short) y, (short) (x + size), (short) height);
		drawNeedle(gl, "dash/speedo_mph_needle_texture.dat", x + size / 2, y + size / 2, size, -120.0f + mph * 2.0f);
		drawNeedle(gl, "dash/speedo_rpm_needle_texture.dat", x + size / 2, y + size / 2, size, -120.0f + car.engineRpm * 0.03f);

		int line = height / 10;
		font.drawText(gl, "LAP " + lap + " OF " + track.numLaps, (short) 8, (short) 8, Font.ALIGN_LEFT);
		font.drawText(gl, formatTime(lapSteps * 100 / STEPS_PER_SECOND), (short) 8, (short) (8 + line), Font.ALIGN_LEFT);
		// Shows the track's stored top score, not this race's best lap.
		hiliteFont.drawText(gl, "BEST " + formatTime(track.topScore), (short) (width - 8), (short) 8, Font.ALIGN_RIGHT);
		drawButtons(gl);
	}

	void drawNeedle(GL10 gl, String name, int cx, int cy, int size, float angle) {
		gl.glPushMatrix();
		gl.glTranslatef(cx, cy, 0.0f);
		gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
		// The needle points up from the pivot, 1/16 of the size wide and 7/16 long, so the
		// rotation turns it about its base.
		texture(name).drawQuad(gl, (short) (-size / 32), (short) (-size / 2 + size / 16), (short) (size / 32), (short) 0);
		gl.glPopMatrix();
	}
}
