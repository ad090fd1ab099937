/*
 * Keeps a point's model coordinates in transform and its world result in position; applyTransform
 * fills position, and translate then shifts it.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

public class MovingPoint {
	public final float[]	transform	= VectorMath.zeroVector();
	public final float[]	position	= VectorMath.zeroVector();
	float					weight		= 0.0f;

	public void draw(GL10 gl, float[] params) {
		GlPrimitives.drawAxes(gl, position[0], position[1], position[2], 0.2f, 0.0f, 0.0f, 0.0f);
	}

	public void applyTransform(float[] t) {
		// Computes position = t × transform, with t a column-major 4x4 matrix.
		Matrix.multiplyMV(position, 0, t, 0, transform, 0);
	}

	public void translate(float[] t) {
		position[0] += t[0];
		position[1] += t[1];
		position[2] += t[2];
	}
}
