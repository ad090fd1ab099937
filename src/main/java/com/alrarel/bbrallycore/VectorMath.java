/*
 * Static vector and matrix helpers. Vectors are float arrays of at least four entries, and most
 * helpers that write one force index 3 to 1, while length, dot and isZero read only the first
 * three. rotate and multiplyMM wrap android.opengl.Matrix on 16-float column-major matrices and
 * share the static scratch and product arrays.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;

public class VectorMath {

	/**
	 * Shared by every call to rotate and multiplyMM, so neither may run on two threads at once.
	 */
	static final float[] scratch = new float[16]; //using a separate 'scratch' buffer for conc'ed matrixes
	static final float[] product = new float[16]; //multiplyMM's product, before it is copied out

	//**  piecewise  ***************************************************  piecewise  **
	public static void add(final float[] result, final float[] add, final float[] ref) 
		{ result[0] = add[0]+ref[0]; result[1] = add[1]+ref[1]; result[2] = add[2]+ref[2]; result[3] = 1; }
	public static void accumulate(float[] result, final float[] add) 
		{ result[0] += add[0]; result[1] += add[1]; result[2] += add[2]; result[3] = 1; }
	public static void subtractInPlace(final float result[], final float source[]) 
		{ result[0] -= source[0]; result[1] -= source[1]; result[2] -= source[2]; result[3] = 1; }
	public static void subtract(final float[] result, final float[] left, final float[] right) 
		{ result[0] = left[0]-right[0]; result[1] = left[1]-right[1]; result[2] = left[2]-right[2]; result[3] = 1; }
	public static void subtractScalars(final float[] vector, final float x, final float y, final float z) 
		{ vector[0] -= x; vector[1]-=y; vector[2]-=z; vector[3]=1; }
	public static void copy(float result[], final float copy[]) 
		{ result[0] = copy[0]; result[1] = copy[1]; result[2] = copy[2]; result[3] = 1; }
	public static void set(final float vector[], final float x, final float y, final float z ) 
		{   vector[0] = x; vector[1] = y; vector[2] = z; vector[3] = 1; }
	/**
	 * Clones the whole array, index 3 and any extra entries included.
	 */
	public static float[] copyOf(float from[]) 
		{ return from.clone(); }
	
	//** distances *****************************************************  distances  **
	public static float length(final float[] first) {
		// Ignores index 3, so a vector's fourth entry never changes its length.
		return (float)Math.sqrt( (first[0]*first[0])+(first[1]*first[1])+(first[2]*first[2]) );
	}
	public static float dot(final float[] first, final float[] second) {
		return ( first[0]*second[0]+first[1]*second[1]+first[2]*second[2]);
	}

	//** setup **  --- 
	public static void setZero(final float[] result) { 
		result[0] = 0; result[1] = 0; result[2] = 0; result[3] = 1;
	}
	public static float[] zeroVector() { return new float[]{ 0, 0, 0, 1}; }
	public static float[] vector(float x, float y, float z) { return new float[]{ x, y, z, 1 }; }

	//** scale *** ---
	public static void scale(float[] vector, float scale) { 
		vector[0] *= scale; vector[1] *= scale; vector[2] *= scale; vector[3] = 1;
	}
	public static void multiply(float[] result, final float[] vector, float scalar) { 
		result[0] = vector[0] * scalar; result[1] = vector[1] * scalar; result[2] = vector[2] * scalar; result[3] = 1;
	}
	/**
	 * A zero scalar yields infinities or NaN under float rules, with no check.
	 */
	public static void divide(float[] vector, float scalar) 
	{ 
		vector[0] /= scalar; vector[1] /= scalar; vector[2] /= scalar; vector[3] = 1;
	}
	public static void divideScalar(float[] result, final float vector[], float scalar) 
	{ 
		result[0] = vector[0] / scalar; result[1] = vector[1] / scalar; result[2] = vector[2] / scalar; result[3] = 1;
	}

	//** normalization **    ---
	public static void normalize(float[] vector, float newLength) {
		final float squaredLength = (vector[0]*vector[0] + vector[1]*vector[1] + vector[2]*vector[2]);
		if ( squaredLength != 0 )
		{
			float scale = newLength / (float)Math.sqrt(squaredLength); 
			vector[0] *= scale; vector[1] *= scale; vector[2] *= scale;	vector[3] = 1;
		}
		else { vector[0] = 0; vector[1] = 0; vector[2] = 1; vector[3] = 1; }
	}

	//** misc matrix *** ---
	public static void rotate(float[] matrix, float degrees, float x, float y, float z)
	{
		// multiplyMM reads matrix as a 4x4 column-major matrix, so it must hold 16 floats. The
		// rotation is applied on the left.
		Matrix.setRotateM(scratch, 0, degrees, x, y, z);
		// Passing matrix as both result and right operand is allowed because multiplyMM writes
		// through product first.
		multiplyMM(matrix, scratch, matrix);
	}	

	/** result = lhs × rhs for 16-float matrices; result may be lhs or rhs. */
	public static void multiplyMM(float[] result, final float[] lhs, final float[] rhs)
	{
		Matrix.multiplyMM(product, 0, lhs, 0, rhs, 0);
		// The full product is computed before result is touched, which is why result may alias lhs
		// or rhs.
		System.arraycopy(product, 0, result, 0, 16);
	}
	
	//** products and tests *****************************************************  products and tests  **
	public static void cross(final float[] result, final float[] left, final float[] right) 
	{
		result[0] = left[1]*right[2] - left[2]*right[1]; 
		result[1] = left[2]*right[0] - left[0]*right[2]; 
		result[2] = left[0]*right[1] - left[1]*right[0];
		result[3] = 1;
	}
	public static boolean isZero(float[] vector) {
		// Exact comparison, so a tiny nonzero component counts as nonzero, and index 3 is ignored.
		return vector[0] == 0 && vector[1] == 0 && vector[2] == 0;
	}
}
