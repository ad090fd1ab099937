/*
 * Tests SectoredMesh collision against a hand-built road: a flat 20 by 10 square at y = 0 over two
 * sectors, written with DataOutputStream in the layout the loader reads and fed back five bytes a
 * read. It checks a point's segment from previous to current position, vertical probes and
 * spring-wheel contact. Results come back through caller-supplied arrays and a hit count.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeMeshTest {
	/** The bytes, handed over at most five a read, as a compressed asset may. */
	static InputStream trickle(byte[] bytes) {
		return new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Capping len at 5 makes every bulk read short, so a reader that expects one read
				// to fill its buffer fails here.
				return super.read(b, off, Math.min(len, 5));
			}
		};
	}

	/**
	 * A flat road at y = 0 from x 0 to 20 and z 0 to 10, as four triangles over two sectors:
	 * triangles 0 and 1 in sector 0 (x 0 to 10), 2 and 3 in sector 1 (x 10 to 20), read in small
	 * pieces.
	 */
	static SectoredMesh road() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The short 4 matches the four bytes written next; then 4, the triangle count the loops
		// below match.
		out.writeShort(4);
		out.writeBytes("none");
		out.writeInt(4);
		// Each pass writes two triangles of three xyz vertices, 18 floats, covering the 10 by 10
		// square from x to x + 10; x is 0 then 10.
		for (int x = 0; x <= 10; x += 10)
			for (float f : new float[] { x, 0, 0, x, 0, 10, x + 10, 0, 10, x, 0, 0, x + 10, 0, 10, x + 10, 0, 0 })
				out.writeFloat(f);
		// One up normal per triangle, then 72 floats of 1, 18 per triangle.
		for (int i = 0; i < 4; ++i)
			for (float f : new float[] { 0, 1, 0 }) out.writeFloat(f);
		for (int i = 0; i < 4 * 18; ++i) out.writeFloat(1);
		// The counts 2, 12 and 7 match what follows: two sectors, twelve shorts and seven floats.
		out.writeInt(2);
		out.writeInt(12);
		out.writeInt(7);
		for (short s : new short[] { 2, 1, 0, 0, 2, 0, 1, 1, 0, 2, 2, 3 }) out.writeShort(s);
		for (float f : new float[] { 0, 0, 0, 0, 20, 0, 10 }) out.writeFloat(f);
		SectoredMesh mesh = new SectoredMesh();
		mesh.load(trickle(bytes.toByteArray()), new TrackLoader(), null);
		return mesh;
	}

	static int check(SectoredMesh mesh, MovingBody point, float[]... out) {
		// The four arrays are passed in order; the result is checkCollPoint's hit count.
		return mesh.checkCollPoint(point, out[0], out[1], out[2], out[3]);
	}

	static MovingBody moving(float x0, float y0, float x1, float y1) {
		MovingBody point = new MovingBody();
		// z is fixed at 5, midway across the road.
		VectorMath.set(point.previousPosition, x0, y0, 5);
		VectorMath.set(point.position, x1, y1, 5);
		return point;
	}

	@Test
	public void aPointMovingDownThroughTheRoadIsReported() throws IOException {
		SectoredMesh mesh = road();
		float[][] out = { new float[4], new float[4], new float[4], new float[4] };
		// Falling from y 1 to -1 at x 5: out[0] holds the up normal, out[1] the move of -2, out[2]
		// the end minus the crossing, -1, and out[3] the crossing (5, 0, 5).
		assertEquals(1, check(mesh, moving(5, 1, 5, -1), out));
		assertArrayEquals(new float[] { 0, 1, 0, 1 }, out[0], 1e-6f);
		assertArrayEquals(new float[] { 0, -2, 0, 1 }, out[1], 1e-6f);
		assertArrayEquals(new float[] { 0, -1, 0, 1 }, out[2], 1e-6f);
		assertArrayEquals(new float[] { 5, 0, 5, 1 }, out[3], 1e-6f);

		float[][] untouched = { new float[4], new float[4], new float[4], new float[4] };
		// Moving upward through the road, or crossing y 0 at x 30 beyond it, is not a hit and
		// leaves the hit point at zero.
		assertEquals(0, check(mesh, moving(5, -1, 5, 1), untouched));
		assertEquals(0, check(mesh, moving(30, 1, 30, -1), untouched));
		assertArrayEquals(new float[4], untouched[3], 0.0f);

		// starts over sector 0, crosses the road over sector 1
		assertEquals(1, check(mesh, moving(8, 1, 12, -0.5f), out));
		// y falls 1.5 over the 4-unit x move and reaches 0 after 1/1.5 of it, so x = 8 + 4/1.5,
		// about 10.67, over sector 1.
		assertEquals(8 + 4 / 1.5f, out[3][0], 1e-4f);
	}

	@Test
	public void verticalProbesAndWheelsFindTheRoad() throws IOException {
		SectoredMesh mesh = road();
		float[] low = { 0, 0, 0, 0, 15, -100, 5, 1 }, high = { 0, 0, 0, 0, 15, 0.5f, 5, 1 };
		// Here the probes start at index 4: (15, -100, 5) is raised to the road at y 0, while the
		// probe at x 25, read from index 0, finds no road and keeps -100.
		mesh.checkVertical(low, high, 4);
		assertEquals(0.0f, low[5], 1e-6f);
		float[] beside = { 25, -100, 5, 1 };
		mesh.checkVertical(beside, new float[] { 25, 0.5f, 5, 1 }, 0);
		assertEquals(-100.0f, beside[1], 0.0f);

		SpringWheel wheel = new SpringWheel(null);
		wheel.beginFrame(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
		VectorMath.set(wheel.mAbsPos, 5, 0.5f, 5);
		VectorMath.set(wheel.mAbsNatLen, 0, -0.6f, 0);
		wheel.mRadius = 0.35f;
		assertEquals(1, mesh.checkSpringWheel(wheel, new float[] { 0, 1, 0, 1 }));
		assertTrue(wheel.mHasExten);
		// 0.45 is the 0.6 natural length less the 0.15 the wheel can drop from y 0.5 before its
		// 0.35 radius meets y 0.
		assertEquals(0.45f / 0.6f, wheel.mExten, 1e-5f);
		assertArrayEquals(new float[] { 0, 1, 0, 1 }, wheel.mExtenDir, 1e-6f);

		VectorMath.set(wheel.mAbsPos, 5, 2, 5);
		// At y 2 the 0.6 spring plus the 0.35 radius reaches down only to 1.05, so nothing is
		// touched.
		assertEquals(0, mesh.checkSpringWheel(wheel, new float[] { 0, 1, 0, 1 }));
	}
}
