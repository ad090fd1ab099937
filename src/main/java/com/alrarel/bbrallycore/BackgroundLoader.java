/*
 * Loads the game's assets on an AsyncTask worker thread and reports to a GameActivity on the UI
 * thread. doInBackground forwards to loadInBackground, which stores the activity as listener and
 * calls loadAll. loadAll fills one LoadedAssets in a fixed order: textures, then meshes, the
 * physics model, car, ghost car and fonts, publishing a progress string before each stage.
 * onProgressUpdate passes each string to the listener's appendLog, and onPostExecute hands the
 * result to onLoadFinished, then drops both references. The resources field must be set before the
 * task runs, since loadAll calls getAssetNames on it.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * This class is responsible for loading textures and meshes on a background
 * thread, while progress is reported to the main (UI) thread.
 * 
 */
public class BackgroundLoader extends AsyncTask {
	/** Receives progress reports and the loaded assets. */
	GameActivity listener = null;
	/**
	 * Supplies the extra texture names loaded after the built-in ones; finish sets it back to
	 * null.
	 */
	public PlatformHooks resources = null;

	/**
	 * Returns the filled LoadedAssets, or null if a cancellation check fires between stages. An
	 * IOException stops the remaining loads and is logged, and the partly filled result is still
	 * returned.
	 */
	public LoadedAssets loadAll(GameActivity activity) {
		LoadedAssets theResources = new LoadedAssets();



		//load common textures first
		try {
			// publishProgress queues the string for onProgressUpdate, so the listener sees it on
			// the UI thread while loading continues here.
			publishProgress(new String[] { "button textures\n" });
			// loadTexture appends every texture it creates, so theResources.textures keeps exactly
			// the order of these calls.
			loadTexture(activity, theResources, "buttons/common/up_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/common/up_active_texture.dat");
			loadTexture(activity, theResources, "buttons/common/down_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/common/down_active_texture.dat");
			loadTexture(activity, theResources, "buttons/common/left_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/common/left_active_texture.dat");
			loadTexture(activity, theResources, "buttons/common/right_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/common/right_active_texture.dat");


			loadTexture(activity, theResources, "buttons/common/yes_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/common/yes_active_texture.dat");
			loadTexture(activity, theResources, "buttons/common/no_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/common/no_active_texture.dat");

			loadTexture(activity, theResources, "buttons/ingame/flip_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/ingame/flip_active_texture.dat");

			loadTexture(activity, theResources, "buttons/ingame/flag_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/ingame/flag_active_texture.dat");

			loadTexture(activity, theResources, "buttons/ingame/handbrake_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/ingame/handbrake_active_texture.dat");

			loadTexture(activity, theResources, "buttons/difficulty/easy_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/difficulty/easy_active_texture.dat");
			loadTexture(activity, theResources, "buttons/difficulty/pro_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/difficulty/pro_active_texture.dat");
			loadTexture(activity, theResources, "buttons/difficulty/nuts_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/difficulty/nuts_active_texture.dat");

			loadTexture(activity, theResources, "buttons/track_select/select_normal_texture.dat");
			loadTexture(activity, theResources, "buttons/track_select/select_active_texture.dat");

			//load title screen textures
			publishProgress(new String[] { "title textures\n" });
			loadTexture(activity, theResources, "title_screen/bbrally_partA_texture.dat");
			loadTexture(activity, theResources, "title_screen/bbrally_partB_texture.dat");

			loadTexture(activity, theResources, "title_screen/play_normal_texture.dat");
			loadTexture(activity, theResources, "title_screen/play_active_texture.dat");
			loadTexture(activity, theResources, "title_screen/high_scores_normal_texture.dat");
			loadTexture(activity, theResources, "title_screen/high_scores_active_texture.dat");
			loadTexture(activity, theResources, "title_screen/credits_normal_texture.dat");
			loadTexture(activity, theResources, "title_screen/credits_active_texture.dat");

			loadTexture(activity, theResources, "title_screen/swarm_logo_texture.dat");

			loadTexture(activity, theResources, "confirm_exit/exit_bbrally_texture.dat");
			loadTexture(activity, theResources, "confirm_quit/quit_race_texture.dat");


			// Returning null here discards everything loaded so far; the textures already in the
			// list are not released by this method.
			if (isCancelled()) return null;
			publishProgress(new String[] { "cloud texture\n" });
			loadTexture(activity, theResources, "bg/cloud-09-wrap_texture.dat");

			publishProgress(new String[] { "car texture\n" });
			// Kept because both the Car and the GhostCar built later take this texture.
			Texture carTexture = loadTexture(activity, theResources, "car/golf_mk2_texture.dat");

			publishProgress(new String[] { "other car textures\n" });
			loadTexture(activity, theResources, "puff_texture.dat");
			loadTexture(activity, theResources, "dash/speedo_texture.dat");
			loadTexture(activity, theResources, "dash/speedo_mph_needle_texture.dat");
			loadTexture(activity, theResources, "dash/speedo_rpm_needle_texture.dat");

			publishProgress(new String[] { "wheel texture\n" });
			loadTexture(activity, theResources, "car/wheel_texture.dat");

			publishProgress(new String[] { "shadow texture\n" });
			Texture shadowTexture = loadTexture(activity, theResources, "car/shadow_texture.dat");

			if (isCancelled()) return null;
			publishProgress(new String[] { "free vs pro textures\n" });
			// A null array skips this stage; otherwise each name goes through the same loadTexture
			// path as the fixed names above.
			String[] names = resources.getAssetNames();
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					if (loadTexture(activity, theResources, names[i]) == null)
						Log.e("BBRally", "Could not load free/pro texture" + names[i]);
				}
			}

			//Load everything else
			Mesh mesh;

			publishProgress(new String[] { "cloud mesh\n" });
			mesh = new Mesh();
			// Meshes load only after every texture, and this one receives the texture list built
			// so far.
			InputStream stream = activity.getAssets().open("bg/bg_model.dat");
			mesh.load(stream, null, theResources.textures);
			theResources.backgroundObject = new SceneObject();
			theResources.backgroundObject.mesh = mesh;
			stream.close();


			if (isCancelled()) return null;
			publishProgress(new String[] { "frontend mesh\n" });
			theResources.frontendMesh = new Mesh();
			InputStream fStream = activity.getAssets().open("frontend_mesh_model.dat");
			// The frontend mesh is given no texture list, unlike the other meshes.
			theResources.frontendMesh.load(fStream, null, null);
			fStream.close();

			if (isCancelled()) return null;
			publishProgress(new String[] { "wheel mesh\n" });
			InputStream wStream = activity.getAssets().open("car/wheel_model.dat");

			Mesh wheelMesh = new Mesh();
			wheelMesh.load(wStream, null, theResources.textures);
			wStream.close();

			if (isCancelled()) return null;
			publishProgress(new String[] { "centering wheel mesh\n" });
			// Centring happens before the mesh is wrapped in a SceneObject, and that one object is
			// shared by the Car and by all four GhostCar wheels.
			wheelMesh.centre();

			publishProgress(new String[] { "creating wheel object \n" });
			SceneObject wheel = new SceneObject();
			wheel.mesh = wheelMesh;

			if (isCancelled()) return null;
			publishProgress(new String[] { "car mesh\n" });
			InputStream carStream = activity.getAssets().open("car/golf_model.dat");

			Mesh carMesh = new Mesh();
			carMesh.load(carStream, null, theResources.textures);
			carStream.close();

			if (isCancelled()) return null;
			publishProgress(new String[] { "car interior\n" });
			InputStream interiorStream = activity.getAssets().open("car/golf_interior_model.dat");

			Mesh carInterior = new Mesh();
			carInterior.load(interiorStream, null, theResources.textures);
			interiorStream.close();

			if (isCancelled()) return null;
			publishProgress(new String[] { "car physi mesh\n" });
			InputStream physiStream = activity.getAssets().open("car/golf_physical.dat");

			// Reads the binary points-and-faces layout described at readPhysicalModel.
			PhysicalModel physiMesh = readPhysicalModel(physiStream);
			physiStream.close();

			if (isCancelled()) return null;
			publishProgress(new String[] { "creating car object\n" });
			// The car shares carMesh, the wheel object and both textures; it becomes the only
			// entry in cars.
			Car car = new Car(carMesh, carTexture, physiMesh, wheel, carInterior, shadowTexture);
			theResources.cars.add(car);

			if (isCancelled()) return null;
			// translateM changes car.transform in place, shifting it by 2.0 on Y, and applyPose is
			// then called with that raised transform.
			Matrix.translateM(car.transform, 0, 0.0f, 2.0f, 0.0f);
			car.applyPose();

			if (isCancelled()) return null;
			publishProgress(new String[] { "creating ghost car\n" });
			// The ghost car reuses the player car's mesh and wheel object rather than loading its
			// own copies.
			theResources.ghostCar = new GhostCar(carMesh, carTexture, wheel);

			if (isCancelled()) return null;
			publishProgress(new String[] { "normal font\n" });
			Font normalFont = new Font();
			// The normal font is added before the highlight font, so fonts holds normal at index 0
			// and highlight at index 1.
			normalFont.loadGlyphs(activity, "font/normal/font_bluestone");
			theResources.fonts.add(normalFont);

			if (isCancelled()) return null;
			publishProgress(new String[] { "hilite font\n" });
			Font hiliteFont = new Font();
			hiliteFont.loadGlyphs(activity, "font/active/font_bluestone");
			theResources.fonts.add(hiliteFont);
		} catch (IOException e) {
			Log.e("BBRally", "General loader could not open file");
			e.printStackTrace();
			// This line only fires when Java assertions are enabled; otherwise execution falls
			// through to the return.
			assert (false);
		}

		return theResources;
	}

	/**
	 * Reads a physical model from the given stream.
	 */
	public PhysicalModel readPhysicalModel(InputStream stream) throws IOException {
		// Expects a big-endian int point count, count groups of four floats (weight, x, y, z),
		// then a big-endian int face count and count groups of three floats. For 2 points and 1
		// face that is 4 + 32 + 4 + 12 = 52 bytes. A short stream makes readFully throw
		// EOFException.
		PhysicalModel physiMesh = new PhysicalModel();
		DataInputStream dis = new DataInputStream(stream);
		byte[] mem;

		// How many points in this mesh?
		mem = new byte[4];
		dis.readFully(mem, 0, 4);
		// ByteBuffer.wrap defaults to big-endian, so the bytes 00 00 00 03 give a count of 3.
		int totalPointsInThisMesh = ByteBuffer.wrap(mem).asIntBuffer().get(0);

		// Read in that many points
		physiMesh.pointCount = totalPointsInThisMesh;
		byte[] byteBuffer = new byte[totalPointsInThisMesh * 4 * 4]; // 4 real numbers (c, x, y, z) per point
		dis.readFully(byteBuffer, 0, byteBuffer.length);
		FloatBuffer floatBuffer = ByteBuffer.wrap(byteBuffer).asFloatBuffer();

		// Turn each point into a model point object
		MovingPoint[] points = new MovingPoint[totalPointsInThisMesh];
		// off is a float index, not a byte index; it moves four floats per point, so point 2
		// starts at float 8.
		int off = 0;

		for (int x = 0; x < totalPointsInThisMesh; x++) {
			points[x] = new MovingPoint();
			points[x].weight = floatBuffer.get(off + 0);
			points[x].transform[0] = floatBuffer.get(off + 1);
			points[x].transform[1] = floatBuffer.get(off + 2);
			points[x].transform[2] = floatBuffer.get(off + 3);
			// Setting w to 1 makes MovingPoint.applyTransform include the matrix's translation
			// column when it multiplies this vector.
			points[x].transform[3] = 1.0f;
			off += 4;
		}

		physiMesh.points = points;

		// How many faces in this mesh?
		mem = new byte[4];
		dis.readFully(mem, 0, 4);
		int totalFacesInThisMesh = ByteBuffer.wrap(mem).asIntBuffer().get(0);

		// Now read in that many faces
		physiMesh.faceCount = totalFacesInThisMesh;
		// Faces hold three floats each, so 5 faces use 60 bytes. They are stored as the body's
		// localPosition with w set to 1.
		byteBuffer = new byte[totalFacesInThisMesh * 3 * 4]; // 3 real numbers (x, y, z) per face
		dis.readFully(byteBuffer, 0, byteBuffer.length);
		floatBuffer = ByteBuffer.wrap(byteBuffer).asFloatBuffer();

		MovingBody[] faces = new MovingBody[totalFacesInThisMesh];
		off = 0;

		for (int x = 0; x < totalFacesInThisMesh; x++) {
			faces[x] = new MovingBody();

			faces[x].localPosition[0] = floatBuffer.get(off + 0);
			faces[x].localPosition[1] = floatBuffer.get(off + 1);
			faces[x].localPosition[2] = floatBuffer.get(off + 2);
			faces[x].localPosition[3] = 1.0f;
			// Faces use three floats each, so face 2 starts at float 6.
			off += 3;
		}

		physiMesh.faces = faces;

		return physiMesh;
	}

	/**
	 * Creates the texture from the named asset, appends it to the shared list and returns it, so
	 * callers can keep a direct reference as well as the list entry.
	 */
	public Texture loadTexture(GameActivity activity, LoadedAssets theResources, String filename) {
		Texture newTexture = new Texture(activity, filename);
		if (newTexture == null) Log.e("BBRally", "Loaded a null texture");
		theResources.textures.add(newTexture);
		return newTexture;
	}

	/**
	 * Runs on the worker thread; params[0] must be the activity, which is kept so progress and
	 * completion can reach it later.
	 */
	protected LoadedAssets loadInBackground(GameActivity... params) {
		listener = params[0];
		LoadedAssets result = loadAll(listener);
		publishProgress(new String[] { "finished background loading\n" });
		return result;
	}

	/**
	 * Runs on the UI thread once; clearing listener makes any later call a no-op and stops the
	 * task from holding the activity.
	 */
	protected void finish(LoadedAssets result) {
		if (listener != null) {
			listener.onLoadFinished(result);
			listener = null;
			resources = null;
		}
	}

	/**
	 * Only the first string is used; loadAll always publishes exactly one per call.
	 */
	protected void reportProgress(String... values) {
		listener.appendLog(values[0]);
	}

	// The raw AsyncTask callbacks forward to the typed methods above.

	@Override
	protected Object doInBackground(Object... params) {
		// Runs on the worker thread; the cast succeeds only if execute was given an array whose
		// runtime type is GameActivity[].
		return loadInBackground((GameActivity[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		// AsyncTask calls this on the UI thread after doInBackground returns, and calls
		// onCancelled instead of this method when the task was cancelled.
		finish((LoadedAssets) result);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// publishProgress is passed a String[] directly as its varargs array, so values keeps that
		// runtime type and this cast holds.
		reportProgress((String[]) values);
	}
}
