/*
 * Draws debug lines and three-axis crosses with OpenGL ES 1.x. drawAxes issues one drawLine per
 * axis, and drawLine packs the two endpoints into shared static scratch bytes, copies them into a
 * new native-order direct buffer, and draws one GL_LINES segment through a two-entry index array.
 * The static arrays are shared, so calls must not overlap across threads.
 */
package com.alrarel.bbrallycore;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Simple helpers for drawing lines and axis markers.
 * 
 */
public class GlPrimitives {
	/**
	 * Six floats of four bytes each: x, y and z for the start point, then for the end point.
	 */
	public final static byte[]	scratchBytes	= new byte[6 * 4];
	/**
	 * Indices 0 and 1 join the first vertex to the second.
	 */
	public static short[]		indices 		= new short[2];

	static {
		indices[0] = 0;
		indices[1] = 1;
	}

	public final static void drawAxes(GL10 gl, float x, float y, float z, float length, float r, float g, float b) {
		// drawLine sets the same colour again for each line.
		gl.glColor4f(r, g, b, 1.0f);

		drawLine(gl, x - length, y, z, x + length, y, z, r, g, b);
		drawLine(gl, x, y - length, z, x, y + length, z, r, g, b);
		drawLine(gl, x, y, z - length, x, y, z + length, r, g, b);
	}

	public final static void drawLine(GL10 gl,
			float fx, float fy, float fz,
			float tx, float ty, float tz,
			float r, float g, float b) {
		// The wrapped view is big-endian; put copies float values rather than bytes, so the
		// native-order copy below still holds the right numbers.
		FloatBuffer theVectors = ByteBuffer.wrap(scratchBytes).asFloatBuffer();

		theVectors.put(0, fx);
		theVectors.put(1, fy);
		theVectors.put(2, fz);
		theVectors.put(3, tx);
		theVectors.put(4, ty);
		theVectors.put(5, tz);
		((Buffer) theVectors).position(0);

		// Now we need to create a new buffer in aligned memory for hardware acceleration
		ByteBuffer buffer = ByteBuffer.allocateDirect(scratchBytes.length);
		buffer.order(ByteOrder.nativeOrder());
		FloatBuffer vertices = buffer.asFloatBuffer();
		vertices.put(theVectors);
		((Buffer) vertices).position(0);

		gl.glColor4f(r, g, b, 1.0f);

		// Three floats per vertex, with stride 0 meaning the vertices are tightly packed.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glDrawElements(GL10.GL_LINES, 2, GL10.GL_UNSIGNED_SHORT, ShortBuffer.wrap(indices));
	}
}
