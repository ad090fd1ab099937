/*
 * Checks that startup loading produced every texture, the background, a car and two fonts, that
 * the car's physical model parses the same from one buffer as from five-byte reads, and that both
 * tracks load fully through a TrackLoader. Everything is built through the Game helper, so loader
 * tasks run on the calling thread. The final log scan fails the test even when a load failure was
 * only logged.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	@Test
	public void everyAssetLoadsAndBothTracksLoadThroughTheTrackLoader() throws java.io.IOException {
		Game game = new Game();
		LoadedAssets assets = game.activity.assets;
		for (Texture texture : assets.textures) {
			texture.bind(game.stub.gl);
			// The asset name is the failure message, so a texture with no pixels names its file.
			assertNotNull(texture.assetName, texture.pixels);
		}
		assertNotNull(assets.backgroundObject.mesh.texture);
		// The first car's chassis and tire points together come to 16.
		assertEquals(16, assets.cars.get(0).chassisPointCount + assets.cars.get(0).tirePointCount);
		byte[] physical = game.activity.getAssets().open("car/golf_physical.dat").readAllBytes();
		PhysicalModel whole = new BackgroundLoader().readPhysicalModel(new java.io.ByteArrayInputStream(physical));
		// trickle hands over at most five bytes a read, so equal last points and last faces show
		// the reader copes with short reads.
		PhysicalModel pieces = new BackgroundLoader().readPhysicalModel(NativeMeshTest.trickle(physical));
		assertArrayEquals(whole.points[whole.pointCount - 1].transform, pieces.points[pieces.pointCount - 1].transform, 0.0f);
		assertArrayEquals(whole.faces[whole.faceCount - 1].localPosition, pieces.faces[pieces.faceCount - 1].localPosition, 0.0f);
		short normal = assets.fonts.get(0).measureWidth("RALLY 1:23.45", (short) 0);
		assertTrue(normal > 100);
		// Both fonts give the same width for the same text, and W measures wider than I, so widths
		// differ per glyph.
		assertEquals(normal, assets.fonts.get(1).measureWidth("RALLY 1:23.45", (short) 0));
		assertTrue(assets.fonts.get(0).measureWidth("W", (short) 0) > assets.fonts.get(0).measureWidth("I", (short) 0));

		RallyRenderer r = game.renderer;
		assertEquals(2, r.tracks.length);
		for (int i = 0; i < 2; ++i) {
			Track track = r.tracks[i];
			TrackLoader loader = new TrackLoader();
			loader.setTrack(track);
			// Game sets the task executor to run on the calling thread, so execute loads at once;
			// idle then drains the main looper before loaded is read.
			loader.execute(new RallyRenderer[] { r });
			Game.idle();
			assertTrue(track.loaded);
			assertTrue(track.meshInstances.get(0).mesh instanceof SectoredMesh);
			assertEquals(2, track.textures.size());
			assertEquals(8, track.waypoints.triggers.length);
			assertEquals(2500, track.topScore);
			// only the oval ships a starting ghost, and no ghost has been saved
			assertEquals(i == 0 ? 2460 * 16 : 0, r.ghostLength);
		}
		// Any captured log line containing "Could not" fails the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("Could not"));
	}
}
