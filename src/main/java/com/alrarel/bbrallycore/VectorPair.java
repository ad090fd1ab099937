/*
 * Copies x, y and z from two vectors into its own four-element arrays, leaving w zero; each input
 * needs at least three entries.
 */
package com.alrarel.bbrallycore;

/**
 * A pair of three dimensional vectors.
 *
 */
public class VectorPair {
	final float[] startPoint = new float[4];
	final float[] endPoint   = new float[4];

	public VectorPair(float[] start, float[] end) {
		startPoint[0] = start[0];
		startPoint[1] = start[1];
		startPoint[2] = start[2];

		endPoint[0] = end[0];
		endPoint[1] = end[1];
		endPoint[2] = end[2];
	}
}
